/*
 * Registers itself with the app-wide LocalBroadcastManager for a set of actions, keeps every
 * matching intent in arrival order and lets tests wait for one. Waiting alternates idling the main
 * looper, where local broadcasts are delivered, with short sleeps that give worker threads time to
 * run. It fails after about 1000 rounds.
 */
package com.telnevio.suarakacer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collects the local broadcasts of the given actions, and runs the main looper until one comes,
 * while worker threads finish their part.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Intents without categories match any filter; adding DEFAULT also admits intents that
        // carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered, so each instance keeps receiving for as long as the
        // application lives. Tests create a fresh one wherever an older match must not count.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delivery happens while the main looper is idled on the test thread, so the list needs no
        // locking.
        received.add(intent);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Returns null when nothing with that action has come yet.
        return null;
    }

    Intent await(String action) {
        idleUntil(() -> find(action) != null);
        // Returns the earliest match, which may have arrived before the call.
        return find(action);
    }

    static void idleUntil(BooleanSupplier done) {
        // 1000 rounds with 10 ms sleeps bound the wait to roughly 10 seconds plus the time spent
        // idling.
        for (int i = 0; i < 1000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out");
    }
}

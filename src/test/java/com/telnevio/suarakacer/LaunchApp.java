/*
 * Starts the app's launcher activity under Robolectric and prints what is on screen. The launch
 * intent from the package manager names the activity. Robolectric then drives that activity
 * through create, start, resume and visible, and the main looper is idled. Only after that are the
 * title, action bar state, options menu, visible texts and grid span count read.
 */
package com.telnevio.suarakacer;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: does the host's part, as Android does for a tap on the launcher icon, and prints the
 * screen. Run with `mvn -B -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the test follows
        // whatever activity is declared there rather than a fixed class; with no such entry it is
        // null and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch)
                .create().start().resume().visible().get();
        // Idling runs messages posted during startup, so views and menus are read after that work
        // has finished.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Launcher activity: " + launcher.getName());
        System.out.println("Title: " + activity.getTitle());
        // The cast and the action bar call assume an AppCompatActivity with a support action bar;
        // a plain Activity, or no action bar, ends the run with an exception.
        System.out.println("Action bar shown: " + ((AppCompatActivity) activity).getSupportActionBar().isShowing());
        // getOptionsMenu can be null when no menu was built, which the loop condition allows for.
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); ++i) {
            System.out.println("Options menu item: " + menu.getItem(i).getTitle());
        }
        printTexts(activity.getWindow().getDecorView());
        // Assumes the layout holds R.id.recycler_view with a GridLayoutManager; otherwise the
        // lookup gives null or the cast throws.
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        System.out.println("Grid span count: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Depth-first walk from the decor view that prints every non-empty TextView, buttons included
     * since they extend TextView; an invisible or gone view cuts off its whole subtree, because
     * none of its children are on screen.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

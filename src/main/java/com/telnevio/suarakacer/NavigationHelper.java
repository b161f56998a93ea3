/*
 * A static helper that an activity's onOptionsItemSelected can call first, falling back to its own
 * handling when this returns false.
 */
package com.telnevio.suarakacer;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu items shared by the app's screens.
 */
public final class NavigationHelper {
    private NavigationHelper() {
    }

    /**
     * Up finishes the activity; any other item is left to the caller (false).
     */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        // android.R.id.home is the id of the action bar's Up button.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}

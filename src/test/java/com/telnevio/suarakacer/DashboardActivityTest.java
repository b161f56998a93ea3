/*
 * Checks DashboardActivity's screen through MainActivity and two subclasses built with
 * Robolectric. The tests cover the action bar, section index, ad slot, section grid and its column
 * count, share and up menu handling, teardown and tile clicks. HiddenBarDashboard overrides the
 * two hooks that hide the bar and turn ads off. UnlistedDashboard is a MainActivity subclass
 * absent from the section list. open builds and starts the activity, then idles the main looper so
 * posted work has run before any assertion.
 */
package com.telnevio.suarakacer;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }

        @Override
        protected boolean shouldShowAds() {
            return false;
        }
    }

    public static class UnlistedDashboard extends MainActivity {
    }

    private static <T extends DashboardActivity> ActivityController<T> open(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static RecyclerView grid(DashboardActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static int spanCount(DashboardActivity activity) {
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void opensWithActionBarSectionIndexAdAndSectionGrid() {
        // The default MainActivity shows the bar and is section 0. It fills the ad slot with a
        // view reading "Ad" and shows one tile, titled with the app name.
        MainActivity activity = open(MainActivity.class).get();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.sectionIndex);
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
        assertTrue(grid(activity) instanceof DetachingRecyclerView);
        assertTrue(grid(activity).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.app_name), ((TextView) grid(activity).getChildAt(0)).getText().toString());
    }

    @Test
    public void shareActionStartsPlainTextSend() {
        MainActivity activity = open(MainActivity.class).get();
        // The share item is in the inflated options menu with an icon; selecting it is handled and
        // starts a plain-text send.
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertNotNull(share.getIcon());

        assertTrue(activity.onOptionsItemSelected(share));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals(activity.getString(R.string.share_message), started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upFinishesAndOtherItemsFallToTheSuperclass() {
        MainActivity activity = open(MainActivity.class).get();

        // An id the activity does not handle falls through and returns false without finishing;
        // home is handled by finishing.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.recycler_view)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneKeepsTheDefaultSpanCount() {
        // The default qualifiers give a narrow screen, so the count of 2 stays.
        assertEquals(2, spanCount(open(MainActivity.class).get()));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void wideScreenRaisesTheSpanCountOnce() {
        MainActivity activity = open(MainActivity.class).get();
        // 960 pixels shared out closest to 600 / 2 a column: 3 columns of 320.
        assertEquals(3, spanCount(activity));

        // Detaching and reattaching the grid lays it out again; the count must still be 3 rather
        // than change a second time.
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(activity));
    }

    @Test
    public void leavingDropsTheGridAdapter() {
        ActivityController<MainActivity> controller = open(MainActivity.class);
        RecyclerView grid = grid(controller.get());

        // Full teardown clears the grid's adapter; the grid was kept here so it can be checked
        // after the activity is gone.
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    public void sectionTileStartsItsActivity() {
        MainActivity activity = open(MainActivity.class).get();

        // The first tile leads to MainActivity's own section, so clicking it starts MainActivity.
        grid(activity).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void hiddenBarSkipsTheSectionIndexAndNoAdWhenAdsAreOff() {
        // With the bar hidden there is no section index, and with ads off the ad slot stays empty.
        HiddenBarDashboard activity = open(HiddenBarDashboard.class).get();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.sectionIndex);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void classNotInTheSectionListHasNoIndex() {
        // Only classes in the section list get an index; a subclass of a listed class does not.
        assertEquals(-1, open(UnlistedDashboard.class).get().sectionIndex);
    }
}

/*
 * Overrides two DashboardActivity hooks: the action bar stays visible and ads are shown.
 */
package com.telnevio.suarakacer;

/**
 * The launcher: the dashboard with its action bar and the content ad.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}

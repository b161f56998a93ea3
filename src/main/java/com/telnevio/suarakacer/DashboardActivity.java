/*
 * Base for dashboard screens. Subclasses decide whether to hide the action bar and whether to show
 * a content ad. The base adds a share action and routes other menu selections onward. When the
 * action bar is shown, onCreate finds the activity's position in the section list by matching
 * class names.
 */
package com.telnevio.suarakacer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView backgroundImage;
    /**
     * -1 means no position. It stays -1 when the action bar is hidden or no section entry matches.
     */
    int sectionIndex = -1;

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

        } else {
            if (sectionIndex == -1) {
                // Find this activity's position among the section class names.
                String[] menuItems = getSectionClassNames();
                String clsName = getClass().getName();
                String pkgName = getPackageName() + ".";
                sectionIndex = -1;
                for (int i = 0, end = menuItems.length; i < end; ++i) {
                    // Section entries are class names relative to the package. For example, entry
                    // Foo matches the class named package name plus .Foo.
                    if (clsName.equals(pkgName + menuItems[i])) {
                        sectionIndex = i;
                        break;
                    }
                }
            }
        }

        {
            if (shouldShowAds()) {
                LinearLayout layout = findViewById(R.id.contentAdLayout);
                AdManager.loadContentAd(this, layout);
            }
            // Called whether or not an ad is shown.
            AdManager.onActivityCreated();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        {
            // Share is added in code after the menu resource is inflated, and is always shown in
            // the action bar.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();

        // Share is handled here. Other items go to NavigationHelper first, and to the superclass
        // only when that returns false.
        if (menuItemId == R.id.share) {
            Intent shareIntent = ShareIntentFactory.createShareIntent(this);
            startActivity(shareIntent);
            return true;
        } else {
            return
                    NavigationHelper.onOptionsItemSelected(this, item) ||
                            super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

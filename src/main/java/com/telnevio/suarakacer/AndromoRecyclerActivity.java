/*
 * Shows one tile per section class name in a RecyclerView grid. onCreate inflates the dashboard
 * layout, gives the list a ColumnGridLayoutManager and a SectionAdapter over
 * getSectionClassNames(). The adapter turns each name into a component in the app's own package,
 * labels its tile from the manifest, and starts that component when the tile is tapped.
 */
package com.telnevio.suarakacer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the app's sections in a grid; a tap on a tile starts that section's activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    private static final int DEFAULT_SPAN_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
        // The names are read once, here. The adapter keeps the array it was given, so a subclass's
        // names decide both the number of tiles and their order.
        recyclerView.setAdapter(new SectionAdapter(getSectionClassNames()));
    }

    /**
     * Section class names, relative to the package.
     */
    protected String[] getSectionClassNames() {
        // Subclasses may override this to list other sections. Each name is appended to the
        // package name and a dot, so "PlayerActivity" becomes
        // com.telnevio.suarakacer.PlayerActivity.
        return getResources().getStringArray(R.array.section_class_names);
    }

    private final class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.TileHolder> {
        private final String[] classNames;

        SectionAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which is why the cast holds. Passing
            // false takes layout params from the parent but leaves attaching the view to the
            // RecyclerView.
            return new TileHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            // The component is built on every bind and captured as final by the click listener,
            // which replaces the holder's earlier listener, so a recycled holder always starts the
            // section of its current position.
            final ComponentName section =
                    new ComponentName(getPackageName(), getPackageName() + "." + classNames[position]);
            CharSequence label = classNames[position];
            try {
                // The section's label from the manifest, falling back to the application's.
                PackageManager packageManager = getPackageManager();
                label = packageManager.getActivityInfo(section, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the class name stands as the label.
            }
            holder.tile.setText(label);
            holder.tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent().setComponent(section));
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }

        final class TileHolder extends RecyclerView.ViewHolder {
            final TextView tile;

            TileHolder(TextView tile) {
                super(tile);
                this.tile = tile;
            }
        }
    }
}

/*
 * A GridLayoutManager that, on wide screens, raises the column count so each column stays close to
 * a reference width divided by the constructor's count. The count is recomputed when the manager
 * is attached to a RecyclerView. If that view has no width yet, a one-shot global layout listener
 * recomputes it after the first layout. The view is held weakly and dropped on detach.
 */
package com.telnevio.suarakacer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference keeps the manager from holding a view alive. An empty reference makes
     * calculateSpanCount return the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        final RecyclerView recyclerView;
        if ((recyclerView = recyclerViewRef.get()) == null) {
            return defaultSpanCount;
        }

        // Not laid out yet: recalculate once the width is known.
        if (recyclerView.getWidth() == 0) {
            // Each call made at zero width adds a listener, and each listener removes itself on
            // its first layout.
            final GlobalLayoutListener globalLayoutListener =
                    new GlobalLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isWideScreen(context)) {
            final int totalWidth = recyclerView.getWidth();
            final int columnWidth =
                    ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
            // Pick the column count whose column width comes closest to the reference column width.
            int spanCount = defaultSpanCount;
            int minDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // Tries the default count up to default plus 8, and stops once the gap starts growing.
            // Example: default 2, reference width 1000, view 1800 wide, so the target is 500. 2
            // columns give 900 (gap 400), 3 give 600 (gap 100), 4 give 450 (gap 50), and 5 give
            // 360 (gap 140). That gap is larger than the previous one, so the loop stops and 4 is
            // returned.
            for (int i = 0; i < 9; ++i) {
                int currentColCount = defaultSpanCount + i;
                int currentColWidth = totalWidth / currentColCount;
                int difference = Math.abs(currentColWidth - columnWidth);
                if (difference < minDifference) {
                    minDifference = difference;
                    spanCount = currentColCount;
                } else if (difference > previousDifference) {
                    break;
                }
                previousDifference = difference;
            }

            return spanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Each calculation starts from the default count given to the constructor.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(defaultSpanCount));
        }
    }
}

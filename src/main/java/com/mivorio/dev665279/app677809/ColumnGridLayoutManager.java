package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.GridMetrics;

/**
 * A convenience subclass of GridLayoutManager which automatically adjusts the
 * number of columns so that each column's width comes close to a reference width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Holds the last value given to setSpanCount and serves as the minimum for the next
     * computation. Computed results are applied without updating this field, so an adjusted count
     * does not become the new minimum.
     */
    protected int spanCount;

    /**
     * Creates a ColumnGridLayoutManager.
     *
     * @param context Current context, will be used to access resources.
     * @param columns    Number of columns for the grid
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        // Until the manager is attached, computeSpanCount just returns its minimum.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the number of spans whose cell width is closest to the
     * reference cell width, searching from the given minimum upwards.
     *
     * @param minimumSpan the minimum number of cells required
     * @return the number of spans to be used for the grid
     */
    protected final int computeSpanCount(int minimumSpan) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView==null)
            return minimumSpan;

        // A width of 0 means the view has not been laid out yet. The listener recomputes the count
        // once layout is done.
        if (recyclerView.getWidth()==0) {
            // RecyclerView has not been laid out yet, add a onGlobalLayoutListener to trigger the change later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minimumSpan;
        }
        Context context = recyclerView.getContext();
        if (GridMetrics.isColumnAdjustEnabled(context)) {
            // minimumSpan must be at least 1, or this division throws. Example: a reference width
            // of 1200 with minimum 3 gives a desired width of 400. A view 1800 wide then gives
            // cell widths 600, 450, 360 and 300, with deltas 200, 50, 40 and 100. The search stops
            // at 100 and returns 5.
            int desiredCellWidth = GridMetrics.getReferenceGridWidth(context) / minimumSpan;
            int maxSpan = minimumSpan;
            int maxSize = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // At most nine candidates are tried, from minimumSpan to minimumSpan+8. On a tie the
            // smaller span wins, because the comparison is strict.
            for(int span = minimumSpan; span < minimumSpan + 9; ++span) {
                int cellWidth = recyclerView.getWidth() / span;
                int delta = Math.abs(cellWidth - desiredCellWidth);
                if (delta < maxSize) {
                    maxSpan = span;
                    maxSize = delta;
                } else if (delta>lastDelta) {
                    // The difference has started growing again, no more checks are necessary
                    break;
                }
                lastDelta = delta;
            }
            return maxSpan;
        }
        recyclerView.getWidth();
        return minimumSpan;
    }

    /**
     * Called by android when the layout manager is attached to a recycler view
     * @param view the recycler view
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is held through a weak reference so this manager does not keep it alive.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called by android when the layout manager is detached from the recycler view
     * @param view the recycler view
     * @param recycler the recycler
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count. In addition to calling super.setSpanCount(int), we
     * also want to remember the span count for recalculating later.
     *
     * @param spanCount the number of columns in the grid, used as the minimum
     *                by {@link #computeSpanCount(int)}.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * This listener runs once: it removes itself and then applies a recomputed count. It sets the
     * count on whatever GridLayoutManager the view holds at that moment.
     */
    public final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on. Older releases need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            int count = ColumnGridLayoutManager.this.computeSpanCount(spanCount);
            if (manager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(count);
            } else {
                manager.setSpanCount(count);
            }
        }
    }
}

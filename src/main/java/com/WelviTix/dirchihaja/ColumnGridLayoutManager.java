package com.WelviTix.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Helper class for automatically computing the correct number of span columns for the RecyclerView grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount. It is the base count for each recomputation.
     */
    protected int spanCount;
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * Automatically recompute the ideal column count when the span count or layout changes
     *
     * @param spanCount the default span count used; this may be adjusted up for the best results.
     * @return the correct span count
     */
    protected final int computeSpanCount(int spanCount) {
        // Returns the span count unchanged when there is no attached view, the width is not yet
        // known, or the device is not a tablet.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // try again later when width is not zero (RV hasn't been measured yet)
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanListener(recyclerView));
            return spanCount;
        } else {
            // preconditions ok so compute the span count

            // only adjust the column count on tablets
            Context context = recyclerView.getContext();
            if (!ScreenUtils.isTablet(context)) {
                return spanCount; // invalid target
            }

            int width = recyclerView.getWidth();

            // use the default span count as a target and try up to 8 more columns
            int min = spanCount;
            // spanCount must be positive, since it divides the screen width and starts the column
            // loop.
            int max = spanCount + 9;

            // This is the target column width. For example, a 1600 px screen with spanCount 4
            // gives a 400 px target. With a 2000 px view, 4 columns is 500 (off by 100), 5 is 400
            // (off by 0) and 6 is 333 (off by 67), so the loop stops there and 5 is chosen.
            int target = ScreenUtils.getScreenWidth(context) / spanCount;
            int oldSpanCount = spanCount;
            int oldDistance = Integer.MAX_VALUE;

            // Column width only shrinks as the count grows, so once the distance rises it cannot
            // fall again. A tie keeps the earlier count.
            for (int columnCount = min; columnCount < max; columnCount++) {
                int columnWidth = width / columnCount;
                int newDistance = Math.abs(columnWidth - target);

                if (newDistance < oldDistance) {
                    oldDistance = newDistance;
                    oldSpanCount = columnCount;
                } else if (newDistance > oldDistance) {
                    break;
                }
            }

            return oldSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the stored count now that a view is available; the computed count goes
        // to the superclass alone, so the stored count stays the base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class SpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            @SuppressWarnings("deprecation")
            final View view = this.recyclerView;

            // Removes itself so each listener fires only once.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recursively try to compute again, keeping the stored count as the base
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

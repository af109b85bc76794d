/*
 * A linear layout manager whose smooth scrolls use a CenterSmoothScroller with a custom speed, and
 * which turns off predictive item animations. When the target view already fits, so the computed
 * offset is zero, it makes the adapter rebind all items. setScrollImmediate switches between the
 * slow speed and a near-instant speed.
 */
package com.garlavo.divxmobile2016.media.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLayoutManager extends LinearLayoutManager {

    private final float SCROLL_MILLIS_PER_INCH = 100f; //default is 25f

    private boolean mScrollImmediate = false;

    public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {

        // A new scroller is built for each call, so the speed and the zero-offset hook apply to
        // every smooth scroll.
        LinearSmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext()){

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {

                int dt = super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                // A zero offset means no movement is needed; notifyDataSetChanged then makes the
                // adapter rebind all items.
                if (dt == 0) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                return dt;
            }

            // scroll time per pixel; near-instant when mScrollImmediate is set
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This is milliseconds per pixel; at 400 dpi, 100/400 gives 0.25 ms per pixel,
                // while the immediate path gives 1/400, 0.0025 ms.
                return mScrollImmediate ?  1f / displayMetrics.densityDpi : SCROLL_MILLIS_PER_INCH / displayMetrics.densityDpi;
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }

    /**
     * The flag is read when the scroll speed is computed, so it affects scrolls that start
     * afterwards.
     */
    public void setScrollImmediate(boolean scrollImmediate) {
        this.mScrollImmediate = scrollImmediate;
    }

}

/*
 * Smooth scroller for a RecyclerView that brings the target item to the centre of the visible area
 * rather than to an edge.
 */
package com.garlavo.divxmobile2016.media.util;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.view.View;

/**
 * 支持居中的Smooth Scroller.
 */
public class CenterSmoothScroller extends LinearSmoothScroller {
    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDxToMakeVisible(View view, int snapPreference) {
        return super.calculateDxToMakeVisible(view, snapPreference);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // The result moves the view's midpoint onto the box's midpoint. For box 0..1000 and view
        // 100..300: 500 - 200 = 300.
        int fromMid = (boxStart + boxEnd) / 2;
        int ToMid = (viewStart + viewEnd) / 2;
        return fromMid - ToMid;
    }
}

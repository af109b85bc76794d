/*
 * Lets a narrow ViewPager show its neighbouring pages. Clipping is turned off on both this
 * container and the pager, and touches that land on the container outside the pager are forwarded
 * to it. The pager is looked up once after inflation, and ViewPagerHandler invalidates this
 * container during scrolls so the side pages repaint.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the poster ViewPager (its child in the layout), which is narrower than this view. The
 * pages beside the current one stay visible, and touches anywhere in the container scroll the
 * pager.
 */
public class ImagePagerContainer extends FrameLayout {
    private ViewPager mViewPager;

    public ImagePagerContainer(Context context) {
        this(context, null);
    }

    public ImagePagerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImagePagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this, pages drawn outside the pager's bounds would be cut off.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Takes the first ViewPager child. If there is none, touches fall back to FrameLayout's
        // own handling.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                mViewPager = (ViewPager) getChildAt(i);
                mViewPager.setClipChildren(false);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mViewPager == null) {
            return super.onTouchEvent(ev);
        }
        // Hand the touch to the pager in its own coordinates.
        ev.offsetLocation(-mViewPager.getLeft(), -mViewPager.getTop());
        return mViewPager.dispatchTouchEvent(ev);
    }
}

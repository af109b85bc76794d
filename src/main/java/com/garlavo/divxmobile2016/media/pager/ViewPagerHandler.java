/*
 * Must be registered on the same ViewPager it was built with. Each callback is forwarded unchanged
 * to the listener from setOnPageChangeListener, which may be null or replaced at any time.
 * onPageScrolled first invalidates the pager's parent.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Listens to a ViewPager and hands each callback on to the listener it holds. While pages scroll
 * it also redraws the pager's container, which shows the pages beside the current one.
 */
public class ViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public ViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The parent shows the neighbouring pages, so it is redrawn on every scroll step to keep
        // them in step with the pager. A parent that is not a View, such as the view root, is
        // skipped.
        if (mViewPager.getParent() instanceof View) {
            ((View) mViewPager.getParent()).invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

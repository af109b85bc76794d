/*
 * ViewPager calls transformPage for each attached page on every scroll frame. position is the
 * page's offset from the current page in page widths, and the transformer only sets alpha,
 * translation and scale from it.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving to the left slide away as usual; pages leaving to the right stay in place, fade
 * out and shrink, as if the next page came up from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen on either side
            page.setAlpha(0f);
        } else if (position <= 0) {
            // the current page, or the one moving out to the left
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // the page moving out to the right: counter the slide and fade and shrink it
            page.setAlpha(1 - position);
            // This cancels the pager's own slide so the page stays put. For example, at position
            // 0.5 on a 400 px page the translation is -200 px.
            page.setTranslationX(page.getWidth() * -position);
            // Scale runs from 1 at position 0 down to MIN_SCALE at 1; at 0.5 it is 0.75 + 0.25 *
            // 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}

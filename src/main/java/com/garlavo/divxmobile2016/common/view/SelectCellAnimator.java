/*
 * Plays a one-shot scale bounce on a cell. The constructor builds the animation and starts it
 * itself, so creating the object is the whole use.
 */
package com.garlavo.divxmobile2016.common.view;

import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Tap feedback for a cell: a quick press down to 90% and an overshooting bounce back to full
 * size, started at once. Nothing needs to be held afterwards.
 */
public class SelectCellAnimator extends ViewAnimator {

    public SelectCellAnimator(final View itemView) {
        super();
        final long duration = DEFAULT_DURATION_MILLIS;

        AnimatorSet set = new AnimatorSet();
        // X and Y share one duration and interpolator type, so the cell keeps its proportions
        // while it bounces.
        set.playTogether(
                createScaleX(itemView, duration, 0.9f, 1.0f, new OvershootInterpolator()),
                createScaleY(itemView, duration, 0.9f, 1.0f, new OvershootInterpolator()));
        set.start();
    }
}

/*
 * Runs an entry animation on a view as soon as it is constructed: a linear fade from transparent
 * to opaque, and an overshooting scale from half to full size on both axes.
 */
package com.garlavo.divxmobile2016.common.view;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class RecyclerCellAnimator extends ViewAnimator {

    public RecyclerCellAnimator(final View itemView) {
        this(itemView, DEFAULT_DURATION_MILLIS);
    }

    public RecyclerCellAnimator(final View itemView, final long duration) {
        super();

        // All three animations start at once and share one duration.
        createFade(itemView, duration, 0.0f, 1.0f, new LinearInterpolator()).start();
        createScaleX(itemView, duration, 0.5f, 1.0f, new OvershootInterpolator()).start();
        createScaleY(itemView, duration, 0.5f, 1.0f, new OvershootInterpolator()).start();
    }
}

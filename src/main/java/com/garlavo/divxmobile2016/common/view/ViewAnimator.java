/*
 * Gathers the app's view animations as static helpers. The fade and scale builders return
 * unstarted ObjectAnimators that callers combine or start, as SelectCellAnimator does. The slide
 * builders return TranslateAnimations measured in the view's own height. showViewFade and
 * hideViewFade run ViewPropertyAnimator fades and switch visibility around them.
 */
package com.garlavo.divxmobile2016.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * Shared view animations: property animators for fades and scales, view animations for sliding
 * a panel in from (or out to) the bottom edge, and fades that show or hide a view.
 */
public class ViewAnimator {

    public static final long DEFAULT_DURATION_MILLIS = 300L;

    protected ViewAnimator() {
    }

    public static Animator createFade(View view, long duration, float from, float to, TimeInterpolator interpolator) {
        return create(view, View.ALPHA.getName(), duration, from, to, interpolator);
    }

    public static Animator createScaleX(View view, long duration, float from, float to, TimeInterpolator interpolator) {
        return create(view, View.SCALE_X.getName(), duration, from, to, interpolator);
    }

    public static Animator createScaleY(View view, long duration, float from, float to, TimeInterpolator interpolator) {
        return create(view, View.SCALE_Y.getName(), duration, from, to, interpolator);
    }

    private static Animator create(View view, String property, long duration, float from, float to, TimeInterpolator interpolator) {
        // ObjectAnimator finds the setter through the property name, such as alpha or scaleX; the
        // animator is returned unstarted.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Slides the view from one own height below its place up into it.
     */
    public static Animation createSlideUp(Context context, long duration, Interpolator interpolator) {
        return createSlide(duration, 1.0f, 0.0f, interpolator);
    }

    /**
     * Slides the view from its place down by its own height; the end position is kept.
     */
    public static Animation createSlideDown(Context context, long duration, Interpolator interpolator) {
        return createSlide(duration, 0.0f, 1.0f, interpolator);
    }

    private static Animation createSlide(long duration, float fromY, float toY, Interpolator interpolator) {
        // X stays at 0 while Y runs from fromY to toY in multiples of the view's own height. For
        // example, 1.0 to 0.0 on a 200 px view moves it from 200 px below its place up into it.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        // The end transform is kept after the animation, so a view that slid down stays off its
        // place instead of jumping back.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Makes the view visible and fades it in from its current alpha. A null view is ignored.
     */
    public static void showViewFade(View view, long duration) {
        if (view == null) {
            return;
        }
        // Any running fade is cancelled first, so an earlier hide cannot finish later and make the
        // view INVISIBLE.
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view starts from fully transparent. A visible one fades on from wherever a
            // cancelled hide left its alpha.
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
        }
        // The listener is cleared because ViewPropertyAnimator keeps it between runs. A leftover
        // hide listener would otherwise make the view INVISIBLE when this fade ends.
        view.animate().alpha(1.0f).setDuration(duration).setListener(null).start();
    }

    /**
     * Fades the view out and then makes it INVISIBLE, so the layout keeps its place. A null view
     * is ignored.
     */
    public static void hideViewFade(final View view, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            // Set when this fade is cancelled, for example by a later showViewFade. onAnimationEnd
            // still runs after a cancel and must then leave the visibility alone.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }).start();
    }
}

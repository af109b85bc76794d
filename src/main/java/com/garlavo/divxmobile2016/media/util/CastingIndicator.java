/*
 * Shows a cast-status badge that scales in when shown and scales out when hidden, with one look
 * for each mode. It starts invisible, and show() chooses which mode method to run from the
 * requested mode, the last mode and whether the badge is visible. Each mode method records itself
 * in mMode and starts the scale-in if the view is INVISIBLE. It then swaps the image and progress
 * bar with fades. Error mode adds an endlessly pulsing icon, and the next show() call stops it.
 */
package com.garlavo.divxmobile2016.media.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;

public class CastingIndicator extends FrameLayout {
    private static final String TAG = CastingIndicator.class.getSimpleName();

    /**
     * Unknown is the starting value and Current asks show() to replay the last mode; startMode()
     * does nothing for either.
     */
    public enum Mode {Unknown, Current, Casting, Buffering, Connected, Error}

    private ImageView mImageView;
    private ProgressBar mProgressBar;

    private Mode mMode = Mode.Unknown;
    /**
     * Frame animation of the casting icon, kept so Connected mode can stop it.
     */
    private AnimationDrawable mAnimationDrawable;

    /**
     * One duration shared by every scale and fade here: 500 ms.
     */
    private long mDurationMillis = 500;
    /**
     * Replaced on each scale in or out; the initial empty set lets show() call isRunning() before
     * any animation has run.
     */
    private AnimatorSet mLayoutAnimatorSet = new AnimatorSet();
    /**
     * True while the latest layout animation is the scale-out, so show() cancels only a hide and
     * leaves a running scale-in alone.
     */
    private boolean mHiding;
    /**
     * Non-null while the error pulse exists; show() cancels and drops it before applying any mode.
     */
    private AnimatorSet mErrorAnimatorSet;

    public CastingIndicator(Context context) {
        this(context, null);
    }

    public CastingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The image and progress bar are found through the root view, so these ids must exist
        // somewhere in the window's hierarchy, not necessarily as children.
        mImageView = (ImageView) getRootView().findViewById(R.id.casting_imageview);
        mProgressBar = (ProgressBar) getRootView().findViewById(R.id.buffering_progressbar);
        // Starting INVISIBLE (not GONE) matters because each mode method starts the scale-in only
        // when visibility is exactly INVISIBLE.
        setVisibility(INVISIBLE);
    }

    private void startMode(Mode mode) {
        switch (mode) {
            case Casting:
                startCastingMode();
                break;
            case Buffering:
                startBufferingMode();
                break;
            case Connected:
                startConnectedMode();
                break;
            case Error:
                startErrorMode();
                break;
        }
    }

    public void show(Mode mode) {
        if (null != mErrorAnimatorSet) {
            mErrorAnimatorSet.cancel();
            mErrorAnimatorSet = null;
        }

        // A running scale-out is cancelled; its end listener makes the view INVISIBLE so the
        // mode below scales it back in.
        if (mHiding && mLayoutAnimatorSet.isRunning()) {
            mLayoutAnimatorSet.cancel();
        }


        // A hidden badge first replays its last mode. For example, after hide() in Casting,
        // show(Connected) runs Casting to scale back in, then switches to Connected.
        if (getVisibility() != VISIBLE) {
            startMode(mMode);
        }

        if (Mode.Current.equals(mode)) {
            // Update the view to the last showing mode
            startMode(mMode);
        } else if (mMode.equals(mode)) {
            // The requested mode is the current one
            if (mode.equals(Mode.Connected)) {
                // Asking for Connected while already Connected replays it only if the badge is not
                // visible; other repeated modes are left as they are.
                if (getVisibility() != VISIBLE) {
                    startConnectedMode();
                }
            }
        } else {
            // Switch to the requested mode
            startMode(mode);
        }
    }

    public void hide() {
        startOutAnimation();
    }

    private void startInAnimation() {
        mHiding = false;
        //SCALE
        mLayoutAnimatorSet = new AnimatorSet();
        // Scaling from 0 to 1 with an overshoot makes the badge grow slightly past full size
        // before settling.
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(this, "ScaleX", 0f, 1f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(this, "ScaleY", 0f, 1f);
        animScaleX.setDuration(mDurationMillis);
        animScaleY.setDuration(mDurationMillis);
        mLayoutAnimatorSet.playTogether(animScaleX, animScaleY);
        mLayoutAnimatorSet.setInterpolator(new OvershootInterpolator());
        mLayoutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is set when the animation starts, not when it ends, so the badge
                // appears as the scale begins and sits above its siblings.
                bringToFront();
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mLayoutAnimatorSet.start();
    }

    private void startOutAnimation() {
        mHiding = true;
        //SCALE
        mLayoutAnimatorSet = new AnimatorSet();
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.0f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.0f);
        animScaleX.setDuration(mDurationMillis);
        animScaleY.setDuration(mDurationMillis);
        mLayoutAnimatorSet.playTogether(animScaleX, animScaleY);
        mLayoutAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mLayoutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the scale-out makes the view INVISIBLE, and that lets the next mode call
                // start a fresh scale-in.
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mLayoutAnimatorSet.start();
    }

    private void startCastingMode() {
        mMode = Mode.Casting;
        if (getVisibility() == INVISIBLE) {
            startInAnimation();
        }
        // Anything thrown while setting up the frame animation or fades is swallowed; the two
        // lines after the block still force the image visible and the progress bar invisible.
        try {
            mImageView.setImageResource(R.drawable.action_casting);
            mAnimationDrawable = ((AnimationDrawable) mImageView.getDrawable());
            mAnimationDrawable.setVisible(true, true);
            mAnimationDrawable.start();

            ViewAnimator.showViewFade(mImageView, mDurationMillis);
            if (mProgressBar.getVisibility() == VISIBLE) {
                ViewAnimator.hideViewFade(mProgressBar, mDurationMillis);
            }
        } catch (Exception e) {
        }
        mImageView.setVisibility(VISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
    }

    private void startBufferingMode() {
        mMode = Mode.Buffering;
        if (getVisibility() == INVISIBLE) {
            startInAnimation();
        }

        ViewAnimator.hideViewFade(mImageView, mDurationMillis);
        ViewAnimator.showViewFade(mProgressBar, mDurationMillis);
    }

    private void startConnectedMode() {
        mMode = Mode.Connected;
        if (getVisibility() == INVISIBLE) {
            startInAnimation();
        }

        // Stop the casting animation
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
            mAnimationDrawable = null;
        }

        mImageView.setImageResource(R.drawable.ic_cast_connected_white_36dp);

        ViewAnimator.showViewFade(mImageView, mDurationMillis);
        ViewAnimator.hideViewFade(mProgressBar, mDurationMillis);
    }

    private void startErrorMode() {
        mMode = Mode.Error;
        if (getVisibility() == INVISIBLE) {
            startInAnimation();
        }

        mImageView.setImageResource(R.drawable.ic_warning_white_48dp);

        // The icon pulses between 90% and 120% scale and reverses every 500 ms. With INFINITE
        // repeats it never ends by itself; only show() cancels it.
        mErrorAnimatorSet = new AnimatorSet();
        ObjectAnimator animScale = ObjectAnimator.ofPropertyValuesHolder(mImageView,
                PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.2f));
        animScale.setDuration(mDurationMillis);
        animScale.setRepeatCount(ObjectAnimator.INFINITE);
        animScale.setRepeatMode(ObjectAnimator.REVERSE);
        mErrorAnimatorSet.play(animScale);
        mErrorAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mImageView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mErrorAnimatorSet.start();
    }
}

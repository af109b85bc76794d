/*
 * Shows a ProgressDialog after a short delay and keeps it up only while a countdown runs. show
 * stores the text and restarts a CountDownTimer. That timer's ticks create the dialog once at
 * least 500 ms have passed, and its finish removes it. dismiss cancels the timer and closes any
 * dialog early.
 */
package com.garlavo.divxmobile2016.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;

public class TimedProgressIndicator {
    public static final int VISIBILITY_DURATION_MILLIS = 5000;
    private final Context mContext;
    private VisibilityTimer mVisibilityTimer;
    private ProgressDialog mIndicator;

    private long mMillisInFuture;
    private long mCountDownInterval;

    private String mTitle;
    private String mMessage;

    public TimedProgressIndicator(Context context, long millisInFuture, long countDownInterval) {
        mContext = context;

        mMillisInFuture = millisInFuture;
        mCountDownInterval = countDownInterval;
    }

    public void show(String title, String message) {
        mTitle = title;
        mMessage = message;

        // A repeated show restarts the timer, but a dialog already on screen stays with its old
        // title and message.
        startCountdown();
    }

    public void dismiss() {
        killCountdown();

        if(mIndicator != null) {
            mIndicator.dismiss();
            mIndicator = null;
        }
    }

    private void startCountdown() {
        killCountdown();
        mVisibilityTimer = new VisibilityTimer(mMillisInFuture, mCountDownInterval);
        mVisibilityTimer.start();
    }

    private void killCountdown() {
        if(mVisibilityTimer != null) {
            mVisibilityTimer.cancel();
        }
        mVisibilityTimer = null;
    }

    private class VisibilityTimer extends CountDownTimer {
        public VisibilityTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // the dialog only appears once the countdown has run for a short delay
            final long WAIT_OFFSET_MILLIS = 500;
            // The check only runs on ticks, so the delay rounds up to a tick. With 5000 ms and a
            // 1000 ms interval, the first tick at about 5000 left fails and the one at about 4000
            // left shows the dialog.
            boolean waitInterval = millisUntilFinished <= mMillisInFuture - WAIT_OFFSET_MILLIS;

            if (waitInterval) {
                if(mIndicator == null) {
                    mIndicator = ProgressDialog.show(mContext, mTitle, mMessage, true, true);
                }
            }
        }

        @Override
        public void onFinish() {
            if(mIndicator != null) {
                mIndicator.dismiss();
                mIndicator = null;
            }
        }
    }
}

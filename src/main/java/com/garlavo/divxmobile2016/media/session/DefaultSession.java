/*
 * Casts media to a Connect SDK device: open optionally shows the splash image, playMedia and
 * displayImage launch content through the device's MediaPlayer capability, and closeMedia and
 * close tear down what was launched. Each successful launch stores the returned MediaLaunchObject
 * in the inherited mLaunchObject. getMediaControl, closeMedia, close and the tracking helpers then
 * read it. Outcomes go to the base class Delegate and to analytics. A play failure with code 500
 * schedules a delayed cast-error alert, which open or a new playMedia call cancels.
 */
package com.garlavo.divxmobile2016.media.session;

import android.os.Handler;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.TrackMedia;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.config.ConfigManager;

public class DefaultSession extends MediaSession {

    private final static String TAG = DefaultSession.class.getSimpleName();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the session, so
     * the delayed error alert runs on that thread and the session must be built on a thread that
     * has a Looper.
     */
    private Handler mErrorHandler = new Handler();
    /**
     * Holds the last play error; it is only set and checked inside playMedia's failure callback.
     */
    private ServiceCommandError mServiceCommandError;
    /**
     * Posted 4000 ms after a play failure with code 500. It reads SessionManager's play state only
     * when it fires, so playback that starts within the delay suppresses the dialog, and
     * removeCallbacks in open and playMedia cancels it outright.
     */
    private Runnable mErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // posted after a play error; if playback still hasn't started, alert the user.
            if (!SessionManager.getInstance().isPlayStatePlaying()) {
                EventBus.getInstance().post(new AlertDialogEvent(
                        -1,
                        DivXMobileApp.getContext().getString(R.string.dialog_title_cast_error),
                        DivXMobileApp
                                .getContext()
                                .getString(
                                        R.string.service_error_file_unsupported_or_network_error),
                        ConfigManager.getInstance().getConfigModel().getDmsInfoPageUrl(),
                        DivXMobileApp.getContext().getString(R.string.button_more_info)));
            }
        }
    };

    public DefaultSession(ConnectableDevice device, MediaInfo connectSplash) {
        super(device, connectSplash);
    }

    @Override
    public void open(boolean showSplash) {
        // The super call records showSplash in the base class before the splash is displayed, so
        // notifyDelegateOnDisplayImage can recognise the splash's success callback and keep it
        // from reaching the delegate.
        super.open(showSplash);

        Log.d(TAG, "open() called with: showSplash = [" + showSplash + "]");
        // Drops any alert still pending from an earlier failed play so it cannot appear over the
        // new session.
        mErrorHandler.removeCallbacks(mErrorRunnable);

        if (showSplash) {
            // displayImage ignores a null splash; the base splash flag then stays set, and the
            // next successful image display is the one kept from the delegate.
            displayImage(getConnectSplashMediaInfo());
        }
    }

    @Override
    public void close(final CallbackResult<GeneralResult> callbackResult) {
        Log.d(TAG, "close() called");
        // Only a stored launch with a live LaunchSession is closed on the device; otherwise the
        // caller gets a success status without any device call.
        if (mLaunchObject != null && mLaunchObject.launchSession != null) {
            mLaunchObject.launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "close session complete");
                    // Clearing the launch object makes getMediaControl return null and closeMedia
                    // take its no-launch path afterwards.
                    if (mLaunchObject != null) {
                        mLaunchObject.launchSession = null;
                        mLaunchObject = null;
                    }
                    getDelegate().didCloseSession();

                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(
                                0, "close session complete."), null));
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    // Falls back to a fixed text when the SDK error or its message is null; on
                    // this path the launch object is kept and didCloseSession is not called.
                    String errorMsg = "unknown";
                    if (error != null && error.getMessage() != null) {
                        errorMsg = error.getMessage();
                    }
                    Log.d(TAG, "failed to close session: " + errorMsg);

                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(-1,
                                "failed to close session."), null));
                    }
                }
            });
        } else {
            // nothing in play
            if (callbackResult != null) {
                callbackResult.callback(new GeneralResult(new Status(0,
                        "nothing to close."), null));
            }
        }
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo) {
        Log.d(TAG, "playMedia() [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
        // Cancels a pending cast-error alert from a previous attempt before starting a new one.
        mErrorHandler.removeCallbacks(mErrorRunnable);

        startCastIndicator();

        // Without a MediaPlayer capability the user is alerted and closeMedia is called, which
        // reports didCloseMedia when no launch object is held.
        if (getMediaPlayer() == null) {
            Log.d(TAG, "encounter null media player");
            showNoMediaPlayerAlert();
            closeMedia();
        } else {
            getMediaPlayer().playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                    Log.d(TAG, "play media succeeded: service = ["
                            + object.launchSession.getService().getServiceName() + "]");
                    Log.d(TAG, "**** media: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());

                    stopCastIndicator();
                    // Storing the launch object before sendTrackVideo lets getServiceName report
                    // this launch's service in the tracking intent.
                    mLaunchObject = object;
                    getDelegate().didLaunchSession();

                    // After a successful play the delegate hears launch, then connect, then start
                    // of playback.
                    getDelegate().didConnectLaunchSession();
                    getDelegate().didStartPlayaback();
                    sendTrackVideo(mediaInfo, TrackMedia.ResultType.SUCCESS);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.d(TAG, "failed to play media: " + error.getMessage());

                    stopCastIndicator();
                    // The failure is tracked with getServiceName from whatever launch object was
                    // stored before, or an empty name if there is none.
                    sendTrackVideo(mediaInfo, TrackMedia.ResultType.FAILURE);

                    mServiceCommandError = error;

                    // on a 500 error, show the alert after a delay unless the runnable
                    // is removed before then (e.g. when the session is reopened).
                    if (mServiceCommandError.getCode() == 500) {
                        // Removing first keeps only one alert scheduled when several 500 errors
                        // arrive within the delay.
                        mErrorHandler.removeCallbacks(mErrorRunnable);
                        mErrorHandler.postDelayed(mErrorRunnable, 4000);
                    }
                }
            });
        }
    }

    @Override
    public void displayImage(final MediaInfo mediaInfo) {
        // A null image only produces a log line; no alert or delegate callback is issued.
        if (mediaInfo == null) {
            Log.d(TAG, "displayImage: mediaInfo is null.");
            return;
        }

        Log.d(TAG, "displayImage() connecting with image: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
        if (getMediaPlayer() == null) {
            Log.d(TAG, "encounter null media player");
            showNoMediaPlayerAlert();
            closeMedia();
        } else {
            getMediaPlayer().displayImage(mediaInfo, new MediaPlayer.LaunchListener() {
                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                    Log.d(TAG, "display image succeeded: service = ["
                            + object.launchSession.getService().getServiceName() + "]");
                    Log.d(TAG, "**** image: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());

                    stopCastIndicator();
                    // Set before notifyDelegateOnDisplayImage and sendTrackPhoto so the tracking
                    // action is built from this launch's service name.
                    setMediaLaunchObject(object);
                    // For the splash shown by open this only clears the splash flag; for later
                    // images the delegate receives didConnectLaunchSession and didDisplayImage.
                    notifyDelegateOnDisplayImage();
                    sendTrackPhoto("android-cast-photo-success", mediaInfo.getMimeType());
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.d(TAG, "display image failed: error = [" + error + "]");
                    stopCastIndicator();
                    sendTrackPhoto("android-cast-photo-failure", mediaInfo.getMimeType());
                }
            });
        }
    }

    @Override
    public void closeMedia() {
        Log.d(TAG, "closeMedia() closing media...");
        // Either missing piece ends the method without contacting the device; no path of this
        // method clears the launch object itself.
        if (mLaunchObject == null || getMediaPlayer() == null) {
            Log.d(TAG,
                    "encountered null media player or launch object...forcing didCloseMedia.");
            // nothing to close on the device; still notify the delegate.
            getDelegate().didCloseMedia();
            return;
        }

        getMediaPlayer().closeMedia(mLaunchObject.launchSession, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                Log.d(TAG, "successfully closed media: object = [" + object + "]");
                getDelegate().didCloseMedia();
            }

            @Override
            public void onError(ServiceCommandError error) {
                // A failed close is only logged, so the delegate gets no didCloseMedia on this
                // path.
                Log.d(TAG, "failed to close media: " + error.getMessage());
            }
        });
    }

    @Override
    public MediaControl getMediaControl() {
        // Null until a play or image launch succeeds, and again after close succeeds.
        return (mLaunchObject != null) ? mLaunchObject.mediaControl : null;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        // Looked up on every call; null when the device reports no MediaPlayer capability, which
        // playMedia and displayImage check for.
        return getDevice().getCapability(MediaPlayer.class);
    }
}

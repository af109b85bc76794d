/*
 * Drives a DLNA renderer through the device's DLNA service. open must run first: it looks up the
 * service, and until then getMediaPlayer returns null. After that it can cast a splash image.
 * playMedia and displayImage launch through the service's MediaPlayer and, on success, store the
 * MediaLaunchObject. closeMedia, close and getMediaControl all rely on that stored object. Each
 * outcome is reported to the delegate and to media tracking.
 */
package com.garlavo.divxmobile2016.media.session;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.analytics.TrackMedia;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.view.GeneralResult;

public class DLNASession extends MediaSession {

    private static final String TAG = DLNASession.class.getSimpleName();
    /**
     * Stays null if open has not run or the device has no service named "DLNA".
     */
    private DLNAService mDLNAService;

    public DLNASession(ConnectableDevice device, MediaInfo connectSplash) {
        super(device, connectSplash);
    }

    @Override
    public void open(boolean showConnectSplash) {
        super.open(showConnectSplash);

        Log.d(TAG, "open() called with: showSplash = [" + showConnectSplash + "]");

        // open() assigns this field; until it has found the service getMediaPlayer gives null.
        mDLNAService = (DLNAService) getDevice().getServiceByName("DLNA");

        if (mDLNAService == null) {
            Log.e(TAG, "open(): unable to play media, expecting service DLNA, but found " + getDevice().getConnectedServiceNames());
            // With a null callback, close reports nothing when there is no launch object.
            close(null);
        } else {
            if (showConnectSplash) {
                // The splash goes through displayImage, so a successful splash also stores a
                // launch object.
                displayImage(getConnectSplashMediaInfo());
            }
        }
    }

    @Override
    public void close(final CallbackResult<GeneralResult> callbackResult) {
        Log.d(TAG, "close() called");

        // A missing launch object or launch session is reported as status -1. The delegate is not
        // told, so didCloseSession only fires after a real close.
        if (getMediaLaunchObject() == null || getMediaLaunchObject().launchSession == null) {
            if (callbackResult != null) {
                Status status = new Status(-1,
                        "failed to close session, invalid MediaLaunchObject");
                callbackResult.callback(new GeneralResult(status, null));
            }
        } else {
            getMediaLaunchObject().launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "close session complete");

                    // Checked again because the close completes asynchronously and the launch
                    // object may have changed meanwhile. It is cleared so later calls take the "no
                    // launch object" paths.
                    if (getMediaLaunchObject() != null) {
                        getMediaLaunchObject().launchSession = null;
                        setMediaLaunchObject(null);
                    }

                    getDelegate().didCloseSession();

                    if (callbackResult != null) {
                        Status status = new Status(0, "close session complete.");
                        callbackResult.callback(new GeneralResult(status, null));
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    String errorMessage = "unknown";
                    if (error != null && error.getMessage() != null) {
                        errorMessage = error.getMessage();
                    }

                    Log.d(TAG, "failed to close session: " + errorMessage);

                    // On error, the launch object is kept and the delegate is not notified. Only
                    // the callback learns of the failure.
                    if (callbackResult != null) {
                        Status status = new Status(-1,
                                "failed to close session, ServiceCommandError.");
                        callbackResult.callback(new GeneralResult(status, null));
                    }
                }
            });
        }
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo) {
        // With no player, closeMedia is called after the alert. Since getMediaPlayer is null,
        // closeMedia goes straight to didCloseMedia.
        if (getMediaPlayer() == null) {
            Log.d(TAG, "encounter null media player");
            showNoMediaPlayerAlert();
            closeMedia();
        } else {
            startCastIndicator();

            getMediaPlayer().playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject object) {

                    Log.d(TAG, "play media succeeded: service = [" + object.launchSession.getService().getServiceName() + "]");
                    Log.d(TAG, "**** media: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());

                    stopCastIndicator();

                    // Replaces any earlier launch object, so later close calls target this launch.
                    setMediaLaunchObject(object);

                    // The delegate gets launch, connect and start-playback notices, in that order,
                    // before the success is tracked.
                    getDelegate().didLaunchSession();
                    getDelegate().didConnectLaunchSession();
                    getDelegate().didStartPlayaback();

                    sendTrackVideo(mediaInfo, TrackMedia.ResultType.SUCCESS);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.d(TAG, "failed to play media: " + error.getMessage());
                    stopCastIndicator();
                    sendTrackVideo(mediaInfo, TrackMedia.ResultType.FAILURE);
                }
            });
        }
    }

    @Override
    public void displayImage(final MediaInfo mediaInfo) {
        // A null mediaInfo only logs; no indicator is shown and the delegate is not called.
        if (mediaInfo == null) {
            Log.d(TAG, "displayImage: mediaInfo is null.");
        } else {
            Log.d(TAG, "displayImage() connecting with image: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());

            if (getMediaPlayer() == null) {
                Log.d(TAG, "encountered null media player");
                showNoMediaPlayerAlert();
                closeMedia();
            } else {
                startCastIndicator();

                getMediaPlayer().displayImage(mediaInfo, new MediaPlayer.LaunchListener() {
                    @Override
                    public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                        Log.d(TAG, "display image succeeded: service = [" + object.launchSession.getService().getServiceName() + "]");
                        Log.d(TAG, "**** image: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());

                        stopCastIndicator();

                        // As with playMedia, the image's launch object becomes the one that later
                        // close calls act on.
                        setMediaLaunchObject(object);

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
    }

    @Override
    public void closeMedia() {
        Log.d(TAG, "closeMedia() closing media...");
        // Without a launch object or player, nothing can be closed on the device, so the delegate
        // is told immediately.
        if (getMediaLaunchObject() == null || getMediaPlayer() == null) {
            Log.d(TAG, "encountered null media player or launch object...forcing didCloseMedia.");
            getDelegate().didCloseMedia();
        } else {
            getMediaPlayer().closeMedia(getMediaLaunchObject().launchSession, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "successfully closed media: object = [" + object + "]");
                    getDelegate().didCloseMedia();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.d(TAG, "failed to close media: " + error.getMessage());
                    // didCloseMedia fires on both success and error, so the delegate always gets
                    // exactly one close notice per call.
                    getDelegate().didCloseMedia();
                }
            });
        }
    }

    @Override
    public MediaControl getMediaControl() {
        // Null before any successful launch and after close has cleared the launch object.
        if (getMediaLaunchObject() != null) {
            return getMediaLaunchObject().mediaControl;
        } else {
            return null;
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        // Delegates to the service found in open, so it is null until open has succeeded.
        return mDLNAService == null ? null : mDLNAService.getMediaPlayer();
    }
}

/*
 * Runs a cast session against a webOS TV by launching a receiver web app on the TV and sending
 * media and images to it. open() looks up the device's "webOS TV" service and launches the web
 * app, then connects to the returned session, and reports each step to the delegate. cleanup()
 * disconnects and closes the app, and both close() and the launch and connect failure paths go
 * through it. The stored web app session is the shared state: once it is set, playback and image
 * calls go to that session's player. Until then they go to a placeholder player that only logs.
 */
package com.garlavo.divxmobile2016.media.session;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.analytics.TrackMedia;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.view.GeneralResult;

public class WebOSSession extends MediaSession {
    private static final String TAG = WebOSSession.class.getSimpleName();
    /**
     * Application id passed to launchWebApp; the TV must have a web app registered under this id
     * for open() to succeed.
     */
    private static final String WEB_APP_ID = "MediaPlayer";
    /**
     * Set in open() and cleared in cleanup(); cleanup() uses it to close the app, so it must be
     * non-null whenever mWebAppSession is.
     */
    private WebOSTVService mWebAppService;
    /**
     * Non-null only between a successful launch and cleanup(); getMediaPlayer() and cleanup()
     * branch on whether it is null.
     */
    private WebAppSession mWebAppSession;

    public WebOSSession(ConnectableDevice device, MediaInfo connectSplash) {
        super(device, connectSplash);
    }

    @Override
    public void open(final boolean showSplash) {
        // The superclass handles its part of opening before the service lookup, which may throw.
        super.open(showSplash);
        Log.d(TAG, "open() called with: showSplash = [" + showSplash + "], verifying service...");

        // The service is looked up by its display name and cast directly, so the device must have
        // been discovered with its webOS service attached.
        mWebAppService = (WebOSTVService) getDevice().getServiceByName("webOS TV");
        if(mWebAppService == null){
            throw new IllegalStateException("expecting service 'webOS TV', but not found");
        }

        Log.d(TAG, "launching web app...");
        // Launching is asynchronous; open() returns at once, and the outcome reaches the delegate
        // through one of the two callbacks below.
        mWebAppService.launchWebApp(WEB_APP_ID, new WebAppSession.LaunchListener() {
            @Override
            public void onSuccess(WebAppSession webAppSession) {
                Log.d(TAG, "launched web app.");

                // The session is stored before the delegate is told, so anything the delegate
                // calls through getMediaPlayer() already reaches the web app's player.
                mWebAppSession = webAppSession;

                getDelegate().didLaunchSession();

                Log.d(TAG, "connecting to web app session...");
                // The indicator is started before connecting, and each of the two connect
                // callbacks stops it.
                startCastIndicator();
                mWebAppSession.connect(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        Log.d(TAG, "connected to web app session. object = [" + object + "]");
                        // The splash uses the same displayImage() path as any other image, so it
                        // also starts and stops the indicator and sends a tracking event.
                        if (showSplash) {
                            displayImage(getConnectSplashMediaInfo());
                        }
                        stopCastIndicator();
                        getDelegate().didConnectLaunchSession();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Log.d(TAG, "failed to connect to web app session.error = [" + error + "]");
                        stopCastIndicator();
                        getDelegate().onLaunchError(error.getCode(), error.getMessage());
                        // At this point mWebAppSession is set, so cleanup() disconnects and asks
                        // the TV to close the app it just launched; a null callback means only the
                        // delegate is told.
                        cleanup(null);
                    }
                });
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.d(TAG, "failed to launch to web app.");
                getDelegate().onLaunchError(error.getCode(), error.getMessage());
                // If no session was stored earlier, cleanup() takes its else branch, so the
                // delegate receives didCloseSession right after onLaunchError.
                cleanup(null);
            }
        });
    }

    @Override
    public void close(final CallbackResult<GeneralResult> callbackResult) {
        cleanup(callbackResult);
    }

    /**
     * Closes any launched app and reports through both the delegate and the optional callback. It
     * uses status 0 on success and when nothing was open, and -1 when the TV reports a close
     * error.
     */
    private void cleanup(final CallbackResult<GeneralResult> callbackResult){
        // Leave existing app no matter what
        Log.d(TAG, "cleaning up web app");
        if (mWebAppSession != null) {
            // The session is disconnected first, and the close request still goes through the
            // service using the session's launchSession.
            mWebAppSession.disconnectFromWebApp();
            Log.d(TAG, "closing web app...");
            mWebAppService.closeWebApp(mWebAppSession.launchSession, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "close web app complete");
                    getDelegate().didCloseSession();
                    if ( callbackResult != null )
                        callbackResult.callback(new GeneralResult(new Status(0, "closed web app."),null));
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.d(TAG, "failed to close web app: " + (error != null ? error.getMessage() : "unknown"));
                    getDelegate().onCloseError(error.getCode(), error.getMessage());
                    if ( callbackResult != null )
                        callbackResult.callback(new GeneralResult(new Status(-1, "failed to closed web app."),null));
                }
            });

            // Both fields are cleared right after the close request is sent, without waiting for
            // its reply. The listener above needs neither field, and a later cleanup() call sees
            // nothing to close.
            mWebAppSession = null;
            mWebAppService = null;

        } else {
            // With no session the delegate is still told the session closed, and the callback gets
            // a success status.
            getDelegate().didCloseSession();
            if ( callbackResult != null )
                callbackResult.callback(new GeneralResult(new Status(0, "nothing to close."),null));
        }
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo) {
        Log.d(TAG, "playMedia() [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
        startCastIndicator();
        // The shouldLoop argument is false, so the media plays once; if no session exists the
        // placeholder player just logs and calls neither callback.
        getMediaPlayer().playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                Log.d(TAG, "play media succeeded: service = [" + object.launchSession.getService().getServiceName() + "]");
                Log.d(TAG, "**** media: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
                stopCastIndicator();
                // The launch object is kept in the inherited field so later control calls and
                // displayImage's tracking can refer to this launch.
                mLaunchObject = object;
                getDelegate().didStartPlayaback();
                // One tracking event per attempt, marked SUCCESS here and FAILURE in onError.
                sendTrackVideo(mediaInfo, TrackMedia.ResultType.SUCCESS);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.d(TAG, "failed to play media: " + error.getMessage());
                getDelegate().onPlayError(error.getCode(), error.getMessage());
                stopCastIndicator();
                sendTrackVideo(mediaInfo, TrackMedia.ResultType.FAILURE);
            }
        });
    }

    @Override
    public void displayImage(final MediaInfo mediaInfo) {
        // A null MediaInfo returns before the indicator starts, so the open() splash path is
        // skipped when no splash was supplied.
        if(mediaInfo == null) {
            Log.d(TAG, "displayImage: mediaInfo is null.");
            return;
        }

        Log.d(TAG, "displayImage() [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
        startCastIndicator();
        getMediaPlayer().displayImage(mediaInfo, new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                Log.d(TAG, "display image succeeded: service = [" + object.launchSession.getService().getServiceName() + "]");
                Log.d(TAG, "**** image: [" + mediaInfo.getMimeType() + "] " + mediaInfo.getUrl());
                stopCastIndicator();
                mLaunchObject = object;
                notifyDelegateOnDisplayImage();

                // The action name falls back to "service". With a launch session on a service
                // named "webOS TV" it becomes "webOS TV-displayImage".
                String serviceName = "service";
                if (mLaunchObject != null && mLaunchObject.launchSession != null)
                    serviceName = mLaunchObject.launchSession.getService().getServiceName() + "-displayImage";
                // The event value is the size of SessionManager's current media resource, or 0
                // when there is none.
                long size = SessionManager.getInstance().getMediaResource() != null ? SessionManager.getInstance().getMediaResource().getSize() : 0;
                new Tracking.Builder(DivXMobileApp.getContext())
                        .setCategory("android-cast-photo-success")
                        .setAction(serviceName)
                        .setLabel(mediaInfo.getMimeType())
                        .setValue(size) //remember to pass a value object
                        .build().send();
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.d(TAG, "failed to display image: " + error.getMessage());
                getDelegate().onPlayError(error.getCode(), error.getMessage());
                stopCastIndicator();

                // This launch failed, so the action name comes from the launch object of an
                // earlier successful launch if one exists, otherwise "service".
                String serviceName = "service";
                if (mLaunchObject != null && mLaunchObject.launchSession != null)
                    serviceName = mLaunchObject.launchSession.getService().getServiceName() + "-displayImage";
                long size = SessionManager.getInstance().getMediaResource() != null ? SessionManager.getInstance().getMediaResource().getSize() : 0;
                new Tracking.Builder(DivXMobileApp.getContext())
                        .setCategory("android-cast-photo-failure")
                        .setAction(serviceName)
                        .setLabel(mediaInfo.getMimeType())
                        .setValue(size) //remember to pass a value object
                        .build().send();
            }
        });

    }

    @Override
    public void closeMedia() {
        Log.d(TAG, "closeMedia() closing media...");
        // This only notifies the delegate; nothing is sent to the TV player.
        getDelegate().didCloseMedia();
    }

    @Override
    public MediaControl getMediaControl() {
        // This assumes mWebAppSession is set, so it belongs only between a successful launch and
        // cleanup().
        return mWebAppSession.getMediaControl();
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        if ( mWebAppSession != null )
            return mWebAppSession.getMediaPlayer();
        // Until a session exists, callers get the placeholder player rather than null.
        return mNullPlayer;
    }

    //When web app not installed or not ready, return the default player.
    MediaPlayer mNullPlayer = new MediaPlayer() {
        // Every placeholder method below only logs this message. None calls its listener, so
        // callers waiting on a LaunchListener get no reply.
        String mErrorMessage = "Error: invalid media player object ["+getClass().getSimpleName()+"]";

        @Override
        public MediaPlayer getMediaPlayer() {
            return null;
        }

        @Override
        public CapabilityMethods.CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
            // The placeholder reports itself as not supporting the player capability and returns
            // null as its own player.
            return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
        }

        @Override
        public void getMediaInfo(MediaInfoListener listener) {
            Log.d(TAG, "getMediaInfo:" + mErrorMessage);
        }

        @Override
        public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
            Log.d(TAG, "subscribeMediaInfo:" + mErrorMessage);
            // No subscription object is created, so callers get null back.
            return null;
        }

        @Override
        public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
            Log.d(TAG, "displayImage:" + mErrorMessage);
        }

        @Override
        public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
            Log.d(TAG, "playMedia:" + mErrorMessage);
        }

        @Override
        public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
            Log.d(TAG, "closeMedia:" + mErrorMessage);
        }

        @Override
        public void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener) {
            Log.d(TAG, "displayImage:" + mErrorMessage);
        }

        @Override
        public void playMedia(String url, String mimeType, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener) {
            Log.d(TAG, "playMedia:" + mErrorMessage);
        }
    };
}

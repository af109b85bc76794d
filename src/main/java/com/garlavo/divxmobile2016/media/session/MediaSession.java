/*
 * Base for a cast session on one ConnectableDevice: it holds the device, the splash MediaInfo, the
 * launch object returned by the player and the Delegate that receives session events, while
 * subclasses implement the device operations. The delegate is never null because a no-op delegate
 * stands in until one is set, so subclasses call getDelegate() without checks. open must be
 * reached through super to record the splash flag that notifyDelegateOnDisplayImage consumes. The
 * helpers send photo and video analytics and post alerts through the EventBus.
 */
package com.garlavo.divxmobile2016.media.session;

import android.content.Intent;
import android.support.annotation.CallSuper;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.TrackMedia;
import com.garlavo.divxmobile2016.analytics.TrackVideo;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.GeneralResult;

public abstract class MediaSession {

    /**
     * Callbacks through which a subclass reports session progress; DefaultSession calls them from
     * the Connect SDK listener callbacks.
     */
    public interface Delegate {
        void didLaunchSession();

        void didConnectLaunchSession();

        void didStartPlayaback();

        void didDisplayImage();

        void didCloseMedia();

        void didCloseSession();

        void onLaunchError(int errorCode, String errorMessage);

        void onPlayError(int errorCode, String errorMessage);

        void onCloseError(int errorCode, String errorMessage);
    }

    /**
     * Set by open and cleared by the first notifyDelegateOnDisplayImage after it, so one image
     * display per open(true) goes unreported.
     */
    private boolean mShowSplash;

    private final ConnectableDevice mDevice;

    /**
     * Shared with subclasses, which set it on a successful launch and clear it when the session
     * closes. It is read for media control, the service name and tracking.
     */
    protected MediaPlayer.MediaLaunchObject mLaunchObject;

    private Delegate mNullDelegate = new Delegate() {
        @Override
        public void didLaunchSession() {
        }

        @Override
        public void didConnectLaunchSession() {
        }

        @Override
        public void didStartPlayaback() {
        }

        @Override
        public void didDisplayImage() {
        }

        @Override
        public void didCloseMedia() {
        }

        @Override
        public void didCloseSession() {
        }

        @Override
        public void onLaunchError(int errorCode, String errorMessage) {

        }

        @Override
        public void onPlayError(int errorCode, String errorMessage) {

        }

        @Override
        public void onCloseError(int code, String message) {

        }
    };
    private Delegate mDelegate;
    private final MediaInfo mConnectSplash;

    public MediaSession(ConnectableDevice device, MediaInfo connectSplash) {
        mDevice = device;
        mConnectSplash = connectSplash;
        mDelegate = mNullDelegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = (delegate != null) ? delegate : mNullDelegate;
    }

    public ConnectableDevice getDevice() {
        return mDevice;
    }

    public void setMediaLaunchObject(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
        mLaunchObject = mediaLaunchObject;
    }

    public MediaPlayer.MediaLaunchObject getMediaLaunchObject() {
        return mLaunchObject;
    }

    /**
     * Gives an empty name when there is no launch or launch session, so tracking and logging can
     * call it at any time.
     */
    public String getServiceName() {
        String serviceName = "";
        if (mLaunchObject != null && mLaunchObject.launchSession != null) {
            serviceName = mLaunchObject.launchSession.getService().getServiceName();
        }

        return serviceName;
    }

    /**
     * Example: after open(true) the splash displays, so this call clears the flag and notifies
     * nothing; a later photo display reaches the delegate with didConnectLaunchSession, then
     * didDisplayImage.
     */
    public void notifyDelegateOnDisplayImage() {
        if (mShowSplash) {
            mShowSplash = false;
        } else {
            getDelegate().didConnectLaunchSession();
            getDelegate().didDisplayImage();
        }
    }

    public abstract void close(CallbackResult<GeneralResult> callbackResult);

    public abstract MediaPlayer getMediaPlayer();

    public abstract MediaControl getMediaControl();

    public abstract void playMedia(MediaInfo mediaInfo);

    public abstract void displayImage(MediaInfo mediaInfo);

    public abstract void closeMedia();

    public MediaInfo getConnectSplashMediaInfo() {
        return mConnectSplash;
    }

    /**
     * Subclasses that override this must call super, as CallSuper requires, or the splash flag is
     * never set.
     */
    @CallSuper
    public void open(boolean showSplash) {
        mShowSplash = showSplash;
    }

    public void startCastIndicator() {
        // optionally override this in the subclass.
    }

    public void stopCastIndicator() {
        // optionally override this in the subclass
    }

    public void sendTrackPhoto(String category, String icMimeType) {
        // The action is the launched service's name or none, followed by -displayImage; for
        // example, none-displayImage when nothing has launched.
        String action = (getMediaLaunchObject() != null && getMediaLaunchObject().launchSession != null)
                ? getMediaLaunchObject().launchSession.getService().getServiceName() : "none";
        action = action + "-displayImage";

        // The value is the size of SessionManager's current media resource, or 0 when there is
        // none.
        long fileSize = 0;
        if (SessionManager.getInstance().getMediaResource() != null)
            fileSize = SessionManager.getInstance().getMediaResource().getSize();

        String message = String
                .format("sending tracking info for photo: category[" + category + "], action["
                        + action + "], label[" + icMimeType + "], value[" + fileSize + "]");
        Log.d(this.getClass().getSimpleName(), message);

        Tracking.Builder builder = new Tracking.Builder(DivXMobileApp.getContext());
        builder.setCategory(category).setAction(action).setLabel(icMimeType).setValue(fileSize)
                .build().send();
    }

    public void sendTrackVideo(MediaInfo mediaInfo, TrackMedia.ResultType resultType) {
        // Analytics for a play attempt go to a service started with the TrackVideo intent,
        // carrying the current service name, which is empty when nothing has launched.
        Intent intent = TrackVideo.newIntent(getDevice(), getServiceName(),
                mediaInfo.getUrl(), mediaInfo.getMimeType(), mediaInfo.getDuration(), resultType);
        DivXMobileApp.getContext().startService(intent);
    }

    public void showNoMediaPlayerAlert() {
        // Posting goes through the UI thread, and the progress indicator is hidden before the
        // alert is posted.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new HideProgressIndicatorEvent());
                // display an alert saying that we have no media player
                EventBus.getInstance().post(new AlertDialogEvent(
                        -1,
                        DivXMobileApp.getContext().getString(R.string.dialog_title_media_player_error),
                        DivXMobileApp.getContext().getString(R.string.dialog_message_media_player_not_available)
                ));
            }
        });
    }
}

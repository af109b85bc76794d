/*
 * Casts media to a connected device through a single shared manager: it turns a media resource
 * into a MediaInfo, submits it to a per-device MediaSession, and then follows play state,
 * position, duration and volume. playMedia stores the resource and posts a delayed runnable; if no
 * device is connected, the runnable marks the request pending and asks for a device picker, and
 * onDeviceReady or didConnectLaunchSession posts it again once a session exists. Video goes
 * through a transcode request that falls back to direct play, while images are sent to the device
 * as they are. Handler runnables, Connect SDK listeners and Otto producers all read and write the
 * same fields, and results go out as EventBus events and LocalBroadcaster intents. register() must
 * be called first, or no connection callbacks or bus events reach this object.
 */
package com.garlavo.divxmobile2016.media.session;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceCommandError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.BuildConfig;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HardwareKeyEvent;
import com.garlavo.divxmobile2016.common.event.ShowCastIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.event.ToastEvent;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.DeviceCaps;
import com.garlavo.divxmobile2016.media.LibGarlaVo;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.NowPlayingController;
import com.garlavo.divxmobile2016.media.event.MediaSessionDurationEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionEndEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionNowPlayingEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStateFinishedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePausedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePlayingEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPositionEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.event.ShowMediaControlsEvent;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.transcode.DmsTranscodeService;
import com.garlavo.divxmobile2016.transcode.RequestTranscodeTask;
import com.garlavo.divxmobile2016.transcode.TranscodePreferenceChangeEvent;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

/**
 * Serves as both the ConnectManager connection listener and the delegate of the current
 * MediaSession, so device callbacks and session lifecycle callbacks change the same fields.
 */
public class SessionManager implements ConnectManager.OnConnectionListener, MediaSession.Delegate {

    /**
     * App-level play state sent in LocalBroadcaster intents. It is kept apart from the Connect
     * SDK's MediaControl.PlayStateStatus held in mPlayStateStatus, and ERROR is sent when no
     * session can be built or a video can be played neither transcoded nor directly.
     */
    public enum PlayStateStatus {
        UNKNOWN,
        BUFFERING,
        PLAYING,
        PAUSED,
        FINISHED,
        ERROR
    }

    public enum PlaybackCommand {
        PLAY,
        PAUSE,
        TOGGLE,
        FINISH
    }

    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Delay between the repeated PLAYING broadcasts sent by mNowPlayingRunnable while it stays
     * scheduled.
     */
    private static final int NOW_PLAYING_INTERVAL_MILLIS = 3000;

    /**
     * Volume is kept on a 0..100 scale here, and sendVolume divides by 100 for the SDK. For
     * example, a step from 37 gives 38, which is sent as 0.38.
     */
    private static final int VOLUME_INC = 1;
    private static final int MIN_VOLUME = 0;
    private static final int MAX_VOLUME = 100;
    /**
     * Delay between rounds of mUpdateRunnable; each round reschedules itself with this value.
     */
    private static final int UPDATE_INTERVAL = 1000; // 1 second

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private volatile static SessionManager mInstance = null;

    // media playback
    private MediaResource mMediaResource;
    /**
     * Built from mMediaResource by the play runnable. It is kept across a pending play request so
     * the runnable does not rebuild it after a device is picked, and it is cleared on disconnect.
     */
    private MediaInfo mMediaInfo;
    /**
     * Caller-supplied data returned unchanged inside MediaSessionNowPlayingEvent.
     */
    private Object mSessionData;
    /**
     * The controller screen's arguments (media list and position) that the browse screens hand
     * over when a session starts.
     */
    private Bundle mCoverFlowArgs;
    /**
     * Last position written on the UI thread by postProgress and published by
     * produceProgressEvent. It is reset to 0 by playMedia and on a transition into Finished.
     */
    private long mCurrentPosition;
    /**
     * Position high-water mark used only to decide when an AirPlay Finished report is real.
     * Playing reports raise it to mCurrentPosition, and each rejected Finished report adds 1000 to
     * it.
     */
    private long mPreviouslyStoredCurrentPosition = 0;
    /**
     * Duration in milliseconds, the unit the 30000 and 10000 skips below rely on. It comes from
     * the transcode result, direct-play info, a LibGarlaVo probe or the duration listener, and
     * polling asks for it only while it is 0.
     */
    private long mDuration;
    /**
     * Raw position set straight from the position listener without waiting for the UI thread.
     * Unlike mCurrentPosition, playMedia does not reset it, and the skip helpers work from it.
     */
    private long mMediaProgress;

    // play status
    private MediaControl.PlayStateStatus mPlayStateStatus = MediaControl.PlayStateStatus.Unknown;

    // play media
    private Handler mPlayHandler = new Handler();
    /**
     * Runs 500 ms after playMedia, or after a device becomes ready with a pending request. It
     * builds the MediaInfo if needed, then asks for a device, reports a missing session, or
     * submits the media, depending on connection and session state.
     */
    private Runnable mPlayMediaRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mPlayMediaRunnable.run() called");
            // NOTE: We might have been disconnected from a device while this runnable was running.
            final boolean isConnectedToDevice = ConnectManager.getInstance().isConnected();
            Log.d(TAG, "device connect status: " + isConnectedToDevice);
            if (mMediaResource == null) { // device disconnected before this runnable was ever run
                Log.d(TAG, "PlayMediaRunnable.run() called after disconnected, mMediaResource is null, ignoring request...");
            } else {
                // On a pending request whose MediaInfo was already built before the picker was
                // shown, the existing info is reused. Otherwise it is rebuilt from the current
                // resource.
                if (!mPendingPlayRequest || mMediaInfo == null) {
                    // create the media info object
                    try {
                        Log.d(TAG, "preparing media info...");
                        mMediaInfo = mediaInfoFromMediaResource(mMediaResource);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            Log.e(TAG, e.getMessage());
                            Log.d(TAG, "failed to create media info.");
                            EventBus.getInstance().post(new ToastEvent("DEBUG: " + e.getMessage(), Toast.LENGTH_LONG));
                        }
                        // A failed build returns without touching session state. The debug toast
                        // appears only when the exception carries a message.
                        return;
                    }
                    Log.d(TAG, "prepared media info: " + String.valueOf(mMediaInfo));
                }

                // Three outcomes: no session and no connection leads to the picker, connected but
                // no session leads to an error dialog, and an existing session leads to
                // submission.
                if (mMediaSession == null && !ConnectManager.getInstance().isConnected()) {
                    // not connected to a device and no media session exists
                    Log.d(TAG, "Not connected to any device, launching device action sheet...");
                    // With this flag set, onDeviceReady opens the session without launching a new
                    // one and re-posts this runnable; for WebOS sessions, didConnectLaunchSession
                    // re-posts it instead.
                    mPendingPlayRequest = true; // manual play request.
                    final Intent broadcastIntent = new Intent(LocalBroadcaster.ACTION_BROADCAST);
                    broadcastIntent.addCategory(LocalBroadcaster.CATEGORY_DEVICES);
                    broadcastIntent.putExtra(LocalBroadcaster.EXTRA_DEVICE_PICKER, ConnectManager.DevicePickerType.ACTION_SHEET);
                    LocalBroadcaster.getInstance().sendBroadcast(broadcastIntent);
                } else if (mMediaSession == null) {
                    // connected but session is null for some reason
                    Log.e(TAG, " *** mMediaSession is null");
                    EventBus.getInstance().post(new AlertDialogEvent(android.R.drawable.stat_notify_error, "Session Error", "" +
                            "Unable to launch the media player , please try again"));
                } else {
                    // mMediaInfo is ready and we have a session, submit for play back
                    if (submitForPlayback(mMediaInfo)) {
                        // successfully submitted for playback
                        if (mMediaSession instanceof WebOSSession) {
                            // already connected at this point
                            startSession();
                        }
                    } else {
                        // failed playback submission
                        final String message = String.format(DivXMobileApp.getContext().getString(R.string.snackbar_message_fmt_error), DivXMobileApp.getContext().getString(R.string.snackbar_message_failed_to_start_media_session));
                        // Reached when submitForPlayback returns false, which happens when the
                        // device has no MediaPlayer capability or the MIME type is null.
                        EventBus.getInstance().post(new SnackbarEvent(message));
                    }
                }
            }
        }
    };

    // volume and polling
    private VolumeControl mVolumeControl;
    /**
     * Tracked volume on the 0..100 scale. It is seeded by the volume listener and moved by
     * hardware keys, even when no volume control exists to receive the change.
     */
    private int mCurrentVolume;

    private VolumeControl.VolumeListener mVolumeListener = new VolumeControl.VolumeListener() {
        @Override
        public void onSuccess(Float value) {
            Log.d(TAG, "VolumeListener onSuccess() called with: value = [" + value + "]");
            // The SDK reports volume as a 0..1 float, and the int cast truncates. For example,
            // 0.456 times 100 gives 45.6, which is stored as 45.
            mCurrentVolume = (int)(value * 100);
        }

        @Override
        public void onError(ServiceCommandError error) {
            logServiceCommandError("VolumeListener.onError", error);
        }
    };

    private MediaControl.PositionListener mPositionListener = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long position) {
            // mMediaProgress is updated at once, while mCurrentPosition changes only when the
            // posted UI-thread runnable inside postProgress runs.
            postProgress(position);
            mMediaProgress = position;
        }

        @Override
        public void onError(ServiceCommandError error) {
            logServiceCommandError("PositionListener.onError()", error);
        }
    };

    private MediaControl.DurationListener mDurationListener = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long duration) {
            // The duration is stored and published on the UI thread via postDuration.
            postDuration(duration);
        }

        @Override
        public void onError(ServiceCommandError error) {
            logServiceCommandError("DurationListener.onError()", error);
        }
    };

    private Handler mNowPlayingHandler;
    /**
     * Sends a PLAYING broadcast and reschedules itself every NOW_PLAYING_INTERVAL_MILLIS. It is
     * started on a transition into Playing and stopped only through killNowPlayingHandler.
     */
    private Runnable mNowPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            broadcastPlayStateStatus(PlayStateStatus.PLAYING);
            mNowPlayingHandler.postDelayed(mNowPlayingRunnable, NOW_PLAYING_INTERVAL_MILLIS);
        }
    };

    /**
     * Maps SDK play states onto mPlayStateStatus, posts bus events only when the state actually
     * changes, and sends a LocalBroadcaster status on every report, repeated ones included.
     * Reports come from the subscription or from polling getPlayState.
     */
    private MediaControl.PlayStateListener mPlayStateListener = new MediaControl.PlayStateListener() {
        @Override
        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
            Log.d(TAG, "PlayStateListener.onSuccess(): playStateStatus = [" + playStateStatus + "]");
            switch (playStateStatus) {
                case Buffering:
                    // Buffering updates the state and broadcasts it, but posts no bus event.
                    if (playStateStatus != mPlayStateStatus) {
                        Log.d(TAG, " ***** setting mPlayStateStatus to " + playStateStatus);
                        mPlayStateStatus = playStateStatus;
                    }
                    broadcastPlayStateStatus(PlayStateStatus.BUFFERING);
                    break;

                case Finished:
                    // On an AirPlay device, Finished is accepted only when the high-water mark has
                    // reached a nonzero duration and runs more than 1000 ms ahead of
                    // mCurrentPosition. For example, with duration 60000 and both positions at
                    // 59500: the first report fails and the mark becomes 60500, the second fails
                    // because 60500 is not greater than 60500 and the mark becomes 61500, and the
                    // third passes.
                    if (ConnectManager.getInstance().isConnected() && ConnectManager.getInstance().getConnectedDevice().getServiceByName("AirPlay") != null) {
                        if (mPreviouslyStoredCurrentPosition >= mDuration && mPreviouslyStoredCurrentPosition != 0 && mPreviouslyStoredCurrentPosition > mCurrentPosition + 1000 && mDuration != 0) {
                            Util.showProgressIndicator(false);
                            stopUpdatePolling();
                            if (playStateStatus != mPlayStateStatus) {
                                Log.d(TAG, " ***** setting mPlayStateStatus to " + playStateStatus);
                                mPlayStateStatus = playStateStatus;
                                mCurrentPosition = 0;
                                EventBus.getInstance().post(new MediaSessionPlayStateFinishedEvent());
                            }
                            broadcastPlayStateStatus(PlayStateStatus.FINISHED);

                            // Cancel the notification
                            NotificationHelper.getNotificationManager().cancel(NowPlayingController.NOTIFICATION_ID);

                            killNowPlayingHandler();
                            break;
                        } else {
                            // Each rejected report moves the mark forward, so repeated Finished
                            // reports eventually satisfy the check.
                            mPreviouslyStoredCurrentPosition += 1000;
                            break;
                        }
                    }
                    // Path taken when there is no connection or the connected device has no
                    // AirPlay service: Finished is accepted at once.
                    Util.showProgressIndicator(false);
                    stopUpdatePolling();
                    if (playStateStatus != mPlayStateStatus) {
                        Log.d(TAG, " ***** setting mPlayStateStatus to " + playStateStatus);
                        mPlayStateStatus = playStateStatus;
                        // The position is reset and the finished event posted only on the
                        // transition, so repeated Finished reports do not post the event again.
                        mCurrentPosition = 0;
                        EventBus.getInstance().post(new MediaSessionPlayStateFinishedEvent());
                    }

                    // Cancel the notification
                    NotificationHelper.getNotificationManager().cancel(NowPlayingController.NOTIFICATION_ID);

                    // Stopping the now-playing timer keeps later PLAYING broadcasts from following
                    // the FINISHED one.
                    killNowPlayingHandler();
                    broadcastPlayStateStatus(PlayStateStatus.FINISHED);
                    break;

                case Paused:
                    Util.showProgressIndicator(false);
                    if (playStateStatus != mPlayStateStatus) {
                        Log.d(TAG, " ***** setting mPlayStateStatus to " + playStateStatus);
                        mPlayStateStatus = playStateStatus;
                        EventBus.getInstance().post(new MediaSessionPlayStatePausedEvent());
                    }
                    broadcastPlayStateStatus(PlayStateStatus.PAUSED);
                    break;

                case Playing:
                    Util.showProgressIndicator(false);
                    // Raises the AirPlay high-water mark to the latest UI-thread position; it is
                    // never lowered here.
                    if (mPreviouslyStoredCurrentPosition <= mCurrentPosition) {
                        mPreviouslyStoredCurrentPosition = mCurrentPosition;
                    }
                    // Only on entering Playing: fetch the duration, post the playing event and
                    // restart the now-playing timer. Removing callbacks before postDelayed keeps
                    // at most one timer queued from this path.
                    if (mPlayStateStatus != playStateStatus) {
                        if (mMediaSession != null && mMediaSession.getDevice().hasCapability(MediaControl.Duration) && getMediaControl() != null) {
                            getMediaControl().getDuration(mDurationListener);
                        }
                        Log.d(TAG, " ***** setting mPlayStateStatus to " + playStateStatus);
                        mPlayStateStatus = playStateStatus;
                        EventBus.getInstance().post(new MediaSessionPlayStatePlayingEvent());

                        if (mNowPlayingHandler == null) {
                            mNowPlayingHandler = new Handler();
                        }

                        getNowPlayingHandler().removeCallbacks(mNowPlayingRunnable);
                        getNowPlayingHandler().postDelayed(mNowPlayingRunnable, NOW_PLAYING_INTERVAL_MILLIS);
                    }
                    broadcastPlayStateStatus(PlayStateStatus.PLAYING);
                    break;

                // Unknown and any unlisted state are assigned without a transition check, and the
                // now-playing timer is stopped.
                case Unknown:
                default:
                    Util.showProgressIndicator(false);
                    Log.d(TAG, " ***** (default action) setting mPlayStateStatus to " + playStateStatus);
                    mPlayStateStatus = playStateStatus;

                    killNowPlayingHandler();
                    broadcastPlayStateStatus(PlayStateStatus.UNKNOWN);
                    break;

            }
        }

        @Override
        public void onError(ServiceCommandError error) {

            // A DLNA transport-status error stops polling, closes the media and shows a
            // file-unsupported or network alert. Any other error is only logged.
            if (error.getCode() == DLNAService.ERROR_CODE_TRANSORT_STATUS_ERROR_OCCURRED) {
                stopUpdatePolling();
                closeMedia();
                showServiceError(new ServiceCommandError(DivXMobileApp.getContext().getString(R.string.service_error_file_unsupported_or_network_error)));
            } else {
                Log.d(TAG, "Service error: [" + error.getCode() + "] " + error.getMessage());
            }
        }
    };

    // polling
    private Handler mUpdateHandler = null;

    /**
     * Polling loop. Each round asks for the position, asks for the duration while it is still 0,
     * and asks for the play state only when the device cannot subscribe to it. The loop
     * reschedules only while mUpdateHandler is non-null, so stopUpdatePolling ends it, and a
     * missing session ends it without rescheduling.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaSession != null && getMediaControl() != null) {
                DeviceCaps caps = new DeviceCaps(mMediaSession.getDevice());
                if (caps.canGetPosition()) {
                    getMediaControl().getPosition(mPositionListener);
                }
                if (caps.canGetDuration()) {
                    if (mDuration == 0) {
                        getMediaControl().getDuration(mDurationListener);
                    }
                }
                if (!caps.canSubscribePlayState() && caps.canGetPlayState()) {
                    getMediaControl().getPlayState(mPlayStateListener);
                }
                if (mUpdateHandler != null) {
                    mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
                }
            } else {
                Log.d(TAG, "update polling: media session not ready, aborting...");
            }
        }
    };


    // finite state machine and options
    private ServiceSubscription<VolumeControl.VolumeListener> mVolumeListenerServiceSubscription;
    /**
     * Kept so endSession can unsubscribe; it is null when the device cannot subscribe to play
     * state.
     */
    private ServiceSubscription<MediaControl.PlayStateListener> mPlayStateListenerServiceSubscription;

    // current Connect media session (if any)
    private MediaSession mMediaSession;

    /**
     * True while a play request waits for a device to be chosen and connected. playMedia,
     * endSession and onDisconnected clear it.
     */
    private boolean mPendingPlayRequest;

    // used to avoid null pointer checks in getMediaControl()
    private MediaControl mNullMediaControl = new NullMediaControl();

    //
    // transcoding
    //
    private DmsTranscodeService mTranscodeService;


    /**
     * Throws if an instance already exists, so getInstance is the only way to create one. The
     * transcode service is created here, and submitForPlayback creates it again if it is ever
     * null.
     */
    private SessionManager() {
        if (SessionManager.mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }
        mTranscodeService = new DmsTranscodeService();
    }


    /**
     * Double-checked locking: the local copy saves a second volatile read on the common path, and
     * the lock makes creation happen once.
     */
    public static SessionManager getInstance() {
        SessionManager instance = mInstance;

        if (instance == null) {
            synchronized (SessionManager.class) {
                instance = mInstance;
                if (instance == null) {
                    mInstance = instance = new SessionManager();
                }
            }
        }

        return instance;
    }


    public void register() {
        ConnectManager.getInstance().addOnConnectListener(this);
        EventBus.getInstance().register(this);
    }

    /**
     * Undoes register() in reverse order.
     */
    public void unregister() {
        EventBus.getInstance().unregister(this);
        ConnectManager.getInstance().removeOnConnectListener(this);
    }


    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public MediaResource getMediaResource() {
        return mMediaResource;
    }

    public Object getSessionData() {
        return mSessionData;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * The value comes straight from the last position callback and survives playMedia, unlike the
     * published position.
     */
    public long getMediaProgress() {
        return mMediaProgress;
    }

    public void setCoverFlowArgs(Bundle args) {
        mCoverFlowArgs = args;
    }


    // FSM: Launch
    private void startSession() {
        // Runs after a session connects (non-WebOS) or right after a WebOS submission. For video
        // MIME types it seeds position and duration, then attaches the volume and play-state
        // subscribers, and it posts the start event even without a session or info. Any exception,
        // including from a null MIME type, becomes a snackbar.
        Log.d(TAG, "startSession() called");
        try {
            if (mMediaSession != null && mMediaInfo != null) {
                if (mMediaInfo.getMimeType().startsWith("video/")) {
                    Log.d(TAG, "querying for position");
                    if (mMediaSession.getDevice().hasCapability(MediaControl.Position)) {
                        getMediaControl().getPosition(mPositionListener);
                    } else {
                        Log.d(TAG, "device doesn't support getPosition.");
                    }

                    Log.d(TAG, "querying for duration");
                    if (mMediaSession.getDevice().hasCapability(MediaControl.Duration)) {
                        if (getMediaControl() != null) {
                            getMediaControl().getDuration(mDurationListener);
                        }
                    } else {
                        Log.d(TAG, "device doesn't support getDuration.");
                    }
                }
                setControlSubscribers();
                EventBus.getInstance().post(new MediaSessionStartEvent());
            } else {
                EventBus.getInstance().post(new MediaSessionStartEvent());
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getInstance().post(new SnackbarEvent(e.getMessage()));
        }
    }


    // FSM: Close
    private void endSession() {
        // Tears down polling, the play-state and volume subscriptions and the session, then posts
        // the end event. Unlike onDisconnected, it keeps mMediaResource and mMediaInfo, so
        // playAgain can reuse them.
        Log.d(TAG, "endSession() called");
        stopUpdatePolling();
        if (mPlayStateListenerServiceSubscription != null) {
            mPlayStateListenerServiceSubscription.unsubscribe();
            mPlayStateListenerServiceSubscription = null;
        }
        if (mVolumeListenerServiceSubscription != null) {
            mVolumeListenerServiceSubscription.unsubscribe();
            mVolumeListenerServiceSubscription = null;
        }
        if (mVolumeControl != null) {
            mVolumeControl.subscribeVolume(null);
            mVolumeControl = null;
        }
        mPendingPlayRequest = false;
        mMediaSession = null;
        EventBus.getInstance().post(produceSessionEndEvent());
    }


    //
    // FSM: Play
    //
    private void closeMedia() {
        // The finished event is posted only when a session exists, while the state is set back to
        // Unknown in every case.
        if (mMediaSession != null) {
            mMediaSession.closeMedia();
            EventBus.getInstance().post(new MediaSessionPlayStateFinishedEvent());
        }
        mPlayStateStatus = MediaControl.PlayStateStatus.Unknown;
    }

    public void playMedia(MediaResource mediaResource, Object sessionData) {
        Log.d(TAG, "playMedia() called with: mediaResource = [" + mediaResource + "], sessionData = [" + sessionData + "]");
        // A null resource only shows a toast; the stored resource and state are left as they were.
        if (mediaResource == null) {
            EventBus.getInstance().post(new ToastEvent(
                    DivXMobileApp.getContext().getString(R.string.toast_message_error_playback_failed_please_try_again),
                    Toast.LENGTH_LONG));
        } else {
            // Resets the per-play tracking so earlier AirPlay high-water marks and positions do
            // not affect the new media.
            mCurrentPosition = 0;
            mPlayStateStatus = MediaControl.PlayStateStatus.Unknown;
            mPreviouslyStoredCurrentPosition = 0;
            mMediaResource = mediaResource;
            mSessionData = sessionData;
            mPendingPlayRequest = false;
            // A video replacing current media first closes what the session is showing.
            if (mediaResource instanceof VideoResource && mMediaSession != null) {
                mMediaSession.closeMedia();
            }
            // The delay gives the session time to close the current media before the runnable
            // builds and submits the new one.
            mPlayHandler.postDelayed(mPlayMediaRunnable, 500);
        }
    }


    /**
     * Replays the stored resource and data; after a disconnect both are null, so this only shows
     * the playback-failed toast.
     */
    public void playAgain() {
        playMedia(mMediaResource, mSessionData);
    }


    public boolean isPlayStateBuffering() {
        return mPlayStateStatus == MediaControl.PlayStateStatus.Buffering;
    }

    public boolean isPlayStatePlaying() {
        return mPlayStateStatus == MediaControl.PlayStateStatus.Playing;
    }

    public boolean isPlayStatePaused() {
        return mPlayStateStatus == MediaControl.PlayStateStatus.Paused;
    }

    public boolean isPlayStateFinished() {
        return mPlayStateStatus == MediaControl.PlayStateStatus.Finished;
    }


    /**
     * Builds a MediaInfo in one of two ways: a MediaElement raw resource uses its public URL and a
     * MIME type, while any other resource is registered through ConnectManager.addHttpResource.
     * Video durations that are missing are probed with LibGarlaVo on the local URL.
     */
    private MediaInfo mediaInfoFromMediaResource(MediaResource mediaResource) throws Exception {

        Log.d(TAG, "mediaInfoFromMediaResource() called with: mediaResource = [" + mediaResource + "]");

        MediaInfo mediaInfo;

        // MIME type resolution for media elements: if the hacked MIME type is null, it is taken
        // from the element's metadata, searching for image/ when the metadata names a photo item
        // and for video/ otherwise.
        if (mediaResource.getRawResource() != null && mediaResource.getRawResource() instanceof MediaElement) {
            final MediaElement mediaElement = (MediaElement) mediaResource.getRawResource();
            String mimeType = MediaUtil.applyMimeTypeHack(mediaResource.getMimeType());
            if (mimeType == null) {
                Log.w(TAG, "MIME type not specified, attempting to extract from metadata...");
                final String metadata = mediaElement.getMetadata();
                int index;
                if (metadata.contains("object.item.imageItem.photo")) {
                    index = metadata.lastIndexOf("image/");
                } else {
                    index = metadata.lastIndexOf("video/");
                }
                if (index == -1) {
                    throw new Exception("Invalid media element metadata, unable to extract content type");
                }
                // Takes everything from the last match up to the next colon. For example, metadata
                // ending in http-get:*:video/mp4:extra gives video/mp4.
                mimeType = metadata.substring(index).split(":")[0];
                Log.w(TAG, "successfully extracted MIME type [" + mimeType + "] from metadata for media element " + mediaElement.getPublicUrl());
            }
            mediaInfo = new MediaInfo.Builder(mediaResource.getPublicUrl(), mimeType).setTitle(mediaResource.getTitle()).build();
            if (mediaInfo == null) {
                throw new NullPointerException("failed to create MediaInfo from media element for " + mediaElement.getPublicUrl());
            }
            // Only the MediaInfo receives the probed duration on this path; mDuration is left
            // unchanged.
            if (mimeType != null && mimeType.startsWith("video")) {
                if (mediaElement.getDuration() == null) {
                    final LibGarlaVo.MediaInfo libGarlaVoMediaInfo = LibGarlaVo.getInstance().getMediaInfo(mediaElement.getLocalUrl());
                    if (libGarlaVoMediaInfo != null) {
                        mediaInfo.setDuration(libGarlaVoMediaInfo.getDuration());
                    }
                }
            }
        } else {

            // For non-element resources the probed duration is also stored in mDuration, so the
            // later duration event has a value before the device reports one.
            mediaInfo = ConnectManager.getInstance().addHttpResource(mediaResource);

            if (mediaInfo == null) {
                throw new NullPointerException("ConnectManager.getInstance().addHttpResource returned null for " + mediaResource);
            } else if (mediaResource.getMimeType() != null && mediaResource.getMimeType().startsWith("video")) {
                if (mediaResource.getDuration() == null) {
                    final LibGarlaVo.MediaInfo libGarlaVoMediaInfo = LibGarlaVo.getInstance().getMediaInfo(mediaResource.getLocalUrl());
                    if (libGarlaVoMediaInfo != null) {
                        mDuration = libGarlaVoMediaInfo.getDuration();
                        mediaInfo.setDuration(mDuration);
                    }
                }
            }
        }
        return mediaInfo;
    }


    private void showServiceError(ServiceCommandError error) {
        // Adds the device's friendly and model names as a prefix when a session exists; otherwise
        // only the error message is shown.
        final String message = (mMediaSession == null ? "" : mMediaSession.getDevice().getFriendlyName() + " (" + mMediaSession.getDevice().getModelName() + "): ") + error.getMessage();
        EventBus.getInstance().post(new AlertDialogEvent(android.R.drawable.stat_notify_error, DivXMobileApp.getContext().getString(R.string.dialog_title_service_error), message));
    }


    private boolean submitForPlayback(final MediaInfo mediaInfo) {
        // Expects mMediaSession to be non-null; the play runnable checks this before calling. It
        // returns true once a request has been dispatched, while the transcode outcome arrives
        // later in the callback.
        Log.d(TAG, "submitForPlayback() called with: mediaInfo = [" + mediaInfo + "]");
        boolean rvSuccess = false;
        if (mMediaSession.getDevice().getCapability(MediaPlayer.class) == null) {
            Log.e(TAG, " *** device has no media player!");
        } else {
            // Resets the AirPlay high-water mark so a new submission starts from zero.
            mPreviouslyStoredCurrentPosition = 0;

            castIndicatorStart();
            // A null MIME type aborts and returns false after turning the cast indicator back off.
            if (mediaInfo.getMimeType() == null) {
                Log.e(TAG, "*** encountered invalid MIME type for " + mediaInfo.getTitle() + ", aborting playback...");
                castIndicatorStop();
            } else {
                if (mTranscodeService == null) {
                    mTranscodeService = new DmsTranscodeService(); // lazy initialization
                }

                // Video sends the argument into the transcode task, while the image branch reads
                // the mMediaInfo field; the play runnable passes that same field as the argument.
                if (Media.isMimeTypeVideo(mediaInfo)) {
                    EventBus.getInstance().post(new ShowMediaControlsEvent(true));
                    new RequestTranscodeTask(mTranscodeService, new CallbackResult<DmsTranscodeService.TranscodeResult>() {
                        @Override
                        public void callback(DmsTranscodeService.TranscodeResult result) {
                            // Runs after the asynchronous transcode request, and a disconnect in
                            // between clears the session and info, so both are checked again
                            // before use.
                            if (mMediaSession == null || mMediaInfo == null) {
                                Log.e(TAG, "RequestTranscodeTask.callback: media session not valid (null), aborting...");
                                castIndicatorStop();
                            } else {
                                // Status code 0 plays the transcoded MediaInfo and publishes its
                                // duration before playback starts.
                                if (result.getStatus().getCode() == 0) {
                                    mDuration = result.getMediaInfo().getDuration();
                                    EventBus.getInstance().post(produceDurationEvent());
                                    mMediaSession.playMedia(result.getMediaInfo());
                                } else {

                                    //
                                    // fallback: try direct play instead
                                    //
                                    final ServiceCaps serviceCaps = new ServiceCaps(mMediaSession.getDevice());
                                    // After a transcode failure, direct play is tried only if the
                                    // device passes the preflight for the original URL and MIME
                                    // type.
                                    final boolean canPlay = serviceCaps.preflightService(mMediaInfo.getUrl(), mMediaInfo.getMimeType());
                                    if (canPlay) {
                                        mDuration = mMediaInfo.getDuration();
                                        EventBus.getInstance().post(produceDurationEvent());
                                        mMediaSession.playMedia(mediaInfo);
                                    } else {
                                        // When both routes fail, the indicator is reset, a dialog
                                        // with a more-info link to the configured DMS info page is
                                        // shown, and ERROR is broadcast.
                                        castIndicatorStop();
                                        EventBus.getInstance().post(new AlertDialogEvent(
                                                -1,
                                                DivXMobileApp.getContext().getString(R.string.dialog_title_cast_error),
                                                DivXMobileApp.getContext().getString(R.string.dialog_message_video_cannot_be_played),
                                                ConfigManager.getInstance().getConfigModel().getDmsInfoPageUrl(),
                                                DivXMobileApp.getContext().getString(R.string.button_more_info)));

                                        broadcastPlayStateStatus(PlayStateStatus.ERROR);
                                    }
                                }
                            }
                        }
                    }).execute(mediaInfo);
                } else if (Media.isMimeTypeImage(mMediaInfo)) {
                    EventBus.getInstance().post(new ShowMediaControlsEvent(false));
                    mMediaSession.displayImage(mMediaInfo);
                }
                // True whenever the MIME type is non-null, including types that are neither video
                // nor image, which are not sent to the session.
                rvSuccess = true;
            }
        }

        return rvSuccess;
    }


    private void castIndicatorStart() {
        ShowCastIndicatorEvent.CastState castState = ShowCastIndicatorEvent.CastState.CASTING;
    }


    private void castIndicatorStop() {
        // Shows ON if the session's device is still connected and OFF otherwise, including when
        // there is no session or device.
        ShowCastIndicatorEvent.CastState castState = ShowCastIndicatorEvent.CastState.OFF;
        if (mMediaSession != null && mMediaSession.getDevice() != null) {
            if (mMediaSession.getDevice().isConnected()) {
                castState = ShowCastIndicatorEvent.CastState.ON;
            } else {
                castState = ShowCastIndicatorEvent.CastState.OFF;
            }
        }
        Util.showCastingIndicator(castState);
    }


    //
    // Bus Producers and Subscribers
    //
    @Produce
    public MediaSessionEndEvent produceSessionEndEvent() {
        // Otto calls producers for newly registered subscribers, and this class also posts their
        // results directly, so each one reflects the current fields when called.
        Log.d(TAG, "produceSessionEndEvent() called");
        return new MediaSessionEndEvent();
    }

    @Produce
    public MediaSessionNowPlayingEvent procuceNowPlayingEvent() {
        Log.d(TAG, "procuceNowPlayingEvent() called");
        // After a disconnect, the resource and data are null in this event.
        return new MediaSessionNowPlayingEvent(mMediaResource, mSessionData);
    }

    @Produce
    public MediaSessionPositionEvent produceProgressEvent() {
        Log.d(TAG, "produceProgressEvent() called, mCurrentPosition = " + mCurrentPosition);
        // Publishes the UI-thread position, not mMediaProgress.
        return new MediaSessionPositionEvent(mCurrentPosition);
    }

    @Produce
    public MediaSessionDurationEvent produceDurationEvent() {
        Log.d(TAG, "produceDurationEvent() called, mDuration = " + mDuration);
        // Publishes mDuration, which may still be 0 before any source has reported it.
        return new MediaSessionDurationEvent(mDuration);
    }

    @Subscribe
    public void transcodePreferenceChangeEvent(TranscodePreferenceChangeEvent event) {
        Log.d(TAG, "transcodePreferenceChangeEvent() called with: event = [" + event + "]");
    }

    @Subscribe
    public void hardwareKeyEvent(HardwareKeyEvent event) {
        // Moves the tracked volume by VOLUME_INC and clamps it to 0..100. At 100, Volume Up keeps
        // 100 and still sends it. The tracked value changes even when sendVolume declines for lack
        // of a volume control.
        Log.d(TAG, "hardwareKeyEvent() called with: event = [" + event + "]");
        if (event.isKeyEventVolumeDown()) {
            mCurrentVolume -= VOLUME_INC;
            if (mCurrentVolume < MIN_VOLUME) {
                mCurrentVolume = MIN_VOLUME;
            }
            sendVolume(mCurrentVolume);
        } else if (event.isKeyEventVolumeUp()) {
            mCurrentVolume += VOLUME_INC;
            if (mCurrentVolume > MAX_VOLUME) {
                mCurrentVolume = MAX_VOLUME;
            }
            sendVolume(mCurrentVolume);
        }
    }


    //
    // control subscribers
    //

    private void setControlSubscribers() {
        // Requires a session. The volume control is fetched and queried only when the device can
        // get volume, and the subscriptions are stored so endSession can release them.
        if (!isSessionValid()) {
            Log.e(TAG, "setControlSubscribers() not a valid media session");
        } else {
            DeviceCaps caps = new DeviceCaps(mMediaSession.getDevice());
            MediaControl mediaControl = getMediaControl(); // MediaControl.*
            if (caps.canGetVolume()) {
                mVolumeControl = mMediaSession.getDevice().getCapability(VolumeControl.class);
                mVolumeControl.getVolume(mVolumeListener);
            } else {
                mVolumeControl = null;
            }
            if (caps.canSubscribeVolume()) {
                ServiceSubscription<VolumeControl.VolumeListener> volumeSubscription = mVolumeControl.subscribeVolume(mVolumeListener);
                mVolumeListenerServiceSubscription = volumeSubscription;
            } else {
                mVolumeListenerServiceSubscription = null;
            }
            if (caps.canSubscribePlayState()) {
                // If the session has no media control, getMediaControl supplies the null object,
                // which reports not-supported to the listener and returns a null subscription.
                ServiceSubscription<MediaControl.PlayStateListener> playSubscription = mediaControl.subscribePlayState(mPlayStateListener);
                mPlayStateListenerServiceSubscription = playSubscription;
            } else {
                mPlayStateListenerServiceSubscription = null;
            }
        }
    }

    //
    // Public API calls
    //
    public boolean isSessionValid() {
        // A session counts as valid only because it is non-null; its connection state is not
        // checked.
        return mMediaSession != null;
    }


    //
    // ConnectManager.OnConnectionListener
    //
    @Override
    public void onDeviceReady(ConnectableDevice targetDevice) {
        // Shows the cast indicator for the device, builds a session type matched to its services,
        // and opens it. A pending play request is replayed here for non-WebOS sessions, while
        // WebOS sessions wait for didConnectLaunchSession.
        Log.d(TAG, "onDeviceReady() called with: device.getFriendlyName = [" + targetDevice.getFriendlyName() + "]");

        ShowCastIndicatorEvent.CastState castState;
        if (targetDevice.isConnected()) {
            castState = ShowCastIndicatorEvent.CastState.ON;
        } else {
            castState = ShowCastIndicatorEvent.CastState.OFF;
        }
        Util.showCastingIndicator(castState);

        // create the media session
        mMediaSession = SessionFactory.createSession(targetDevice);

        if (mMediaSession != null) {
            mMediaSession.setDelegate(this);
            mMediaSession.open(!mPendingPlayRequest); // launch a new session only if no pending play request
            if (!(mMediaSession instanceof WebOSSession) && mPendingPlayRequest) {
                mPlayHandler.postDelayed(mPlayMediaRunnable, 500);
            }
        } else {
            EventBus.getInstance().post(new AlertDialogEvent(
                    android.R.drawable.stat_notify_error,
                    DivXMobileApp.getContext().getString(R.string.dialog_title_cast_error),
                    DivXMobileApp.getContext().getString(R.string.dialog_message_unsupported_protocol)));

            broadcastPlayStateStatus(PlayStateStatus.ERROR);
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected() called");
        killNowPlayingHandler();
        // Cancels any queued play runnable so it cannot run against the cleared fields below.
        mPlayHandler.removeCallbacks(mPlayMediaRunnable);
        mPendingPlayRequest = false;
        mMediaSession = null;
        mSessionData = null;
        mMediaResource = null;
        mMediaInfo = null;
        Util.showProgressIndicator(false);

        // FINISHED is broadcast so listeners leave their playing state after the device goes away.
        broadcastPlayStateStatus(PlayStateStatus.FINISHED);
    }

    private void postProgress(long progress) {
        final long finalProgress = progress;
        // Writes the position and posts the event on the UI thread, so bus subscribers receive it
        // there.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentPosition = finalProgress;
                EventBus.getInstance().post(produceProgressEvent());
            }
        });
    }


    private void postDuration(long duration) {
        final long finalDuration = duration;
        // Writes mDuration on the UI thread before posting, so the producer reads the new value.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDuration = finalDuration;
                EventBus.getInstance().post(produceDurationEvent());
            }
        });
    }


    /**
     * Creates the handler on first use on the calling thread; killNowPlayingHandler drops it so a
     * later call makes a fresh one.
     */
    private Handler getNowPlayingHandler() {
        if (mNowPlayingHandler == null) {
            mNowPlayingHandler = new Handler();
        }
        return mNowPlayingHandler;
    }


    private void killNowPlayingHandler() {
        // Removes the pending now-playing runnable and drops the handler, which ends the repeating
        // PLAYING broadcasts.
        if (mNowPlayingHandler != null) {
            mNowPlayingHandler.removeCallbacks(mNowPlayingRunnable);
            mNowPlayingHandler = null;
        }
    }


    private void broadcastPlayStateStatus(PlayStateStatus playStateStatus) {
        // Each status goes out as a LocalBroadcaster intent in the play-state category with the
        // enum as an extra.
        final Intent intent = LocalBroadcaster.newIntent();
        intent.addCategory(LocalBroadcaster.CATEGORY_PLAYSTATE);
        intent.putExtra(LocalBroadcaster.EXTRA_PLAYSTATE_STATUS, playStateStatus);
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }

    //
    // MediaSession.Delegate interface
    //
    @Override
    public void didLaunchSession() {
        Log.d(TAG, "didLaunchSession() called");
    }

    @Override
    public void didConnectLaunchSession() {
        // For WebOS, a pending play is replayed here, and startSession runs later from the play
        // runnable after submission. Other session types start at once.
        Log.d(TAG, "didConnectLaunchSession() called");
        if (mMediaSession instanceof WebOSSession) {
            if (mPendingPlayRequest) {
                mPlayHandler.postDelayed(mPlayMediaRunnable, 500);
            }
        } else {
            startSession();
        }
    }

    @Override
    public void didStartPlayaback() {
        Log.d(TAG, "didStartPlayaback() called");
        // Begins polling for video or unknown media, then posts the now-playing event, logging any
        // RuntimeException the post throws.
        startUpdatePolling();

        // Produce an event that can be subscribed to anywhere.
        try {
            EventBus.getInstance().post(procuceNowPlayingEvent());
        } catch (RuntimeException e) {
            Log.e(TAG, "didStartPlayback caught RuntimeException: " + e.getMessage());
        }

    }

    @Override
    public void didDisplayImage() {
        // Images need no position polling, so polling is stopped, and the now-playing event is
        // posted only when session, device and info are all present.
        stopUpdatePolling();
        if (mMediaSession != null && mMediaSession.getDevice() != null && mMediaInfo != null) {
            // Produce an event that can be subscribed to anywhere.
            EventBus.getInstance().post(procuceNowPlayingEvent());
        }
    }

    @Override
    public void didCloseMedia() {
        Log.d(TAG, "didCloseMedia() called");
        stopUpdatePolling();
    }

    @Override
    public void didCloseSession() {
        Log.d(TAG, "didCloseSession() called");
        // Closing the session goes through endSession, which also posts the end event.
        endSession();
    }

    @Override
    public void onLaunchError(int errorCode, String errorMessage) {
        Log.d(TAG, "onLaunchError() called with: code = [" + errorCode + "], message = [" + errorMessage + "]");
    }

    @Override
    public void onPlayError(int errorCode, String errorMessage) {
        Log.d(TAG, "onPlayError() called with: code = [" + errorCode + "], message = [" + errorMessage + "]");
        // Only WebOS sessions turn a play error into a dialog; other session types only log it.
        if (mMediaSession instanceof WebOSSession) {
            EventBus.getInstance().post(new AlertDialogEvent(
                    android.R.drawable.stat_notify_error,
                    "Session Error",
                    "Unable to launch the media player, please try again."));
        }

    }

    @Override
    public void onCloseError(int errorCode, String errorMessage) {
        Log.d(TAG, "onCloseError() called with: code = [" + errorCode + "], message = [" + errorMessage + "]");
    }


    //
    // Factory for MediaSession clients
    //
    private static class SessionFactory {

        /**
         * Picks the session type by the device's services in priority order: webOS TV first, then
         * AirPlay, then a default session. In the prod flavor, a webOS TV uses a DLNA session when
         * the force-DLNA preference is set.
         */
        public static MediaSession createSession(ConnectableDevice targetDevice) {
            if (targetDevice == null) {
                throw new IllegalArgumentException("invalid connectable device (null)");
            }
            MediaSession mediaSession = null;
            if (targetDevice.getServiceByName("webOS TV") != null) {
                if (BuildConfig.FLAVOR.equals("prod")) {
                    if (AppPrefs.isForceDLNAServiceEnabled()) {
                        mediaSession = new DLNASession(targetDevice, getSplashImage());
                    } else {
                        mediaSession = new WebOSSession(targetDevice, getSplashImage());
                    }
                } else {
                    mediaSession = new WebOSSession(targetDevice, getSplashImage());
                }
            } else if (targetDevice.getServiceByName("AirPlay") != null) {
                mediaSession = new AirPlaySession(targetDevice, getSplashImage());
            } else {
                mediaSession = new DefaultSession(targetDevice, getSplashImage());
            }

            return mediaSession;
        }

        private static MediaInfo getSplashImage() {
            // Each session receives the configured cast splash image.
            return ConfigManager.getInstance().getCastSplashInfo();
        }
    }


    //
    // message and state updates
    //
    private void logServiceCommandError(String logMessage, ServiceCommandError error) {
        Log.e(TAG, logMessage + ": [" + error.getCode() + "] " + error.getMessage());
    }

    //
    // Media polling
    //
    private void startUpdatePolling() {
        // Polling runs only for video or when the info is unknown. Removing callbacks before
        // posting keeps a single loop running even when this is called again on play or seek.
        if (mMediaInfo == null || Media.isMimeTypeVideo(mMediaInfo)) {
            Log.d(TAG, "startUpdatePolling()");
            if (mUpdateHandler == null) {
                mUpdateHandler = new Handler();
            }
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
            mUpdateHandler.post(mUpdateRunnable);
        }
    }

    private void stopUpdatePolling() {
        Log.d(TAG, "stopUpdatePolling()");
        // Dropping the handler stops a round that is already running from rescheduling itself.
        if (mUpdateHandler != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
            mUpdateHandler = null;
        }
        Util.showProgressIndicator(false);
    }


    private MediaControl getMediaControl() {
        // Falls back to the null-object control when there is no session, the session has no
        // control, or the lookup throws, so callers get an object that reports not-supported
        // instead of null.
        MediaControl mediaControl = mNullMediaControl;
        try {
            if (mMediaSession != null && mMediaSession.getMediaControl() != null) {
                mediaControl = mMediaSession.getMediaControl();
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "getMediaControl: caught exception, invalid launch object...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaControl;
    }


    //
    // MediaPlayback control
    //
    public boolean play(final CallbackResult<GeneralResult> callbackResult) {
        Log.d(TAG, "play() called");
        // Returns true as soon as the command is sent, and the outcome arrives through
        // callbackResult. Success restarts polling, while error code 501 only stops polling and
        // does not invoke the callback.
        boolean rvSuccess = false;
        if (isSessionValid()) {
            getMediaControl().play(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "play() onSuccess() called with: object = [" + object + "]");
                    startUpdatePolling();
                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(0, "Success"), null));
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    logServiceCommandError("play() ResponseListener.onError()", error);
                    if (error.getCode() == 501) {
                        stopUpdatePolling();
                    } else {
                        if (callbackResult != null) {
                            callbackResult.callback(new GeneralResult(new Status(-1, "Error"), null));
                        }
                    }
                }
            });
            rvSuccess = true;
        }
        return rvSuccess;
    }


    public boolean pause(final CallbackResult<GeneralResult> callbackResult) {
        Log.d(TAG, "pause() called");
        // Returns true once the pause request is sent; a success or failure status reaches the
        // optional callback.
        boolean rvSuccess = false;
        if (isSessionValid() && getMediaControl() != null) {
            getMediaControl().pause(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "pause onSuccess() called with: object = [" + object + "]");
                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(0, "Success"), null));
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    logServiceCommandError("pause() ResponseListener.onError()", error);
                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(-1, "Error"), null));
                    }
                }
            });
            rvSuccess = true;
        }
        return rvSuccess;
    }


    public boolean stop(final CallbackResult<GeneralResult> callbackResult) {
        Log.d(TAG, "stop() called");
        // Polling stops whether the stop request succeeds or fails, and the optional callback gets
        // status 0 or -1.
        boolean rvSuccess = false;
        if (isSessionValid() && getMediaControl() != null) {
            getMediaControl().stop(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "stop() onSuccess() called with: object = [" + object + "]");
                    stopUpdatePolling();
                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(0, "Success"), null));
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    logServiceCommandError("stop() ResponseListener.onError()", error);
                    stopUpdatePolling();
                    if (callbackResult != null) {
                        callbackResult.callback(new GeneralResult(new Status(-1, "Error"), null));
                    }
                }
            });
            rvSuccess = true;
        }
        return rvSuccess;
    }


    public boolean seek(final long progress) {
        Log.d(TAG, "seek() called with: progress = [" + progress + "]");
        // A successful seek restarts polling so the new position is reported soon, while failures
        // are only logged.
        boolean rvSuccess = false;
        if (isSessionValid() && getMediaControl() != null) {
            getMediaControl().seek(progress, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "seek() onSuccess() called with: object = [" + object + "]");
                    startUpdatePolling();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    logServiceCommandError("seek() ResponseListener.onError()", error);
                }
            });
            rvSuccess = true;
        }
        return rvSuccess;
    }


    public void seekForwardThirty() {
        // Skips ahead 30000 ms unless that would pass the end. For example, progress 30000 with
        // duration 70000 seeks to 60000, while progress 50000 gives 80000 and is ignored. A zero
        // duration or progress also ignores the request. When paused, a pause follows the seek
        // request.
        if (mDuration == 0 || mMediaProgress == 0) { return; }
        final long skipProgress = mMediaProgress + 30000;
        if (skipProgress > mDuration) {
            return; // ignore request: would skip past end of media.
        }
        seek(skipProgress);
        if (isPlayStatePaused()) {
            pause(null);
        }
    }


    public void seekReplayTen() {
        // Jumps back 10000 ms unless that would go below zero. For example, progress 25000 seeks
        // to 15000, while progress 8000 gives -2000 and is ignored. Zero values are ignored, and a
        // paused player receives a pause after the seek.
        if (mDuration == 0 || mMediaProgress == 0) { return; }
        final long skipProgress = mMediaProgress - 10000;
        if (skipProgress < 0) {
            return; // ignore request: would skip past start of media.
        }
        seek(skipProgress);
        if (isPlayStatePaused()) {
            pause(null);
        }
    }


    public boolean sendVolume(final int volume) {
        // Converts 0..100 to the SDK's 0..1 float, so 50 becomes 0.5. It returns true when a
        // session and volume control exist and the request is sent.
        boolean rvSuccess = false;
        if (isSessionValid() && mVolumeControl != null) {
            mVolumeControl.setVolume(((float)volume) / 100f, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.d(TAG, "setVolume*( onSuccess() called with: object = [" + object + "]");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    logServiceCommandError("setVolume() ResponseListener.onError()", error);
                }
            });
            rvSuccess = true;
        }
        return rvSuccess;
    }


    public void prepareForDisconnect(CallbackResult<GeneralResult> callback) {
        // Closes the media first, then lets the session's close report through the callback.
        // Without a session the callback is answered at once with status 0.
        Log.d(TAG, "prepareForDisconnect() called");
        closeMedia();
        if (mMediaSession != null) {
            mMediaSession.close(callback);
        } else {
            callback.callback(new GeneralResult(new Status(0, "close session complete."), null));
        }
    }

    /**
     * Null-object MediaControl: each command with a listener reports
     * NotSupportedServiceCommandError to it, so callers' error paths run instead of null checks.
     */
    private class NullMediaControl implements MediaControl {
        @Override
        public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
            // No capability level is offered for the null control.
            return null;
        }

        @Override
        public MediaControl getMediaControl() {
            // Returns itself so chained getMediaControl calls stay on the null object.
            return this;
        }

        @Override
        public void play(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void pause(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void stop(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void rewind(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void fastForward(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void previous(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void next(ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void seek(long position, ResponseListener<Object> listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void getDuration(DurationListener listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void getPosition(PositionListener listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public void getPlayState(PlayStateListener listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
        }

        @Override
        public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
            if (listener != null) {
                listener.onError(new NotSupportedServiceCommandError());
            }
            // No subscription is created, so callers store null and endSession skips the
            // unsubscribe.
            return null;
        }
    }

}

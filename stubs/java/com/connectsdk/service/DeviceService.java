/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceCommandError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.standin.StandInTv;

import java.util.Arrays;
import java.util.List;

/**
 * One protocol through which a stand-in TV is reached ("DLNA", "AirPlay", ...). What it can do is
 * its list of capability names; a command outside that list answers NotSupportedServiceCommandError.
 */
public class DeviceService implements MediaPlayer, MediaControl, VolumeControl {

    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }

    /**
     * The device that owns the service; called on the main thread.
     */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, ServiceCommandError error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
    }

    /** The device types discovery knows by default. */
    public static final List<String> DEFAULT_TYPES = Arrays.asList(
            "AirPlay", "DLNA", "webOS TV", "Netcast TV", "Roku", "Chromecast", "FireTV", "DIAL");

    static final String[] PLAYBACK = {Play_Video, Display_Image, Play, Pause, Stop, Seek, Duration,
            Position, PlayState};
    static final String[] FULL = {Play_Video, Display_Image, Play, Pause, Stop, Seek, Duration,
            Position, PlayState, PlayState_Subscribe, Get, Set, Subscribe};

    private static final String MEDIA = "media";

    /**
     * The service for one of DEFAULT_TYPES, or null for a type that is not known.
     */
    public static DeviceService create(String serviceName, StandInTv tv, ServiceDescription description) {
        switch (serviceName) {
            case "AirPlay":
                return new AirPlayService(tv, description);
            case "DLNA":
                return new DLNAService(tv, description);
            case "webOS TV":
                return new WebOSTVService(tv, description);
            case "Netcast TV":
            case "Chromecast":
                return new DeviceService(serviceName, tv, description, FULL);
            case "FireTV":
                return new DeviceService(serviceName, tv, description, PLAYBACK, PlayState_Subscribe);
            case "Roku":
                return new DeviceService(serviceName, tv, description, Play_Video, Display_Image, Play, Pause, Stop, PlayState);
            case "DIAL":
                return new DeviceService(serviceName, tv, description);
            default:
                return null;
        }
    }

    private final String mServiceName;
    protected final StandInTv mTv;
    private final ServiceDescription mDescription;
    private final List<String> mCapabilities;
    private DeviceServiceListener mListener;
    private PairingType mPairingType;
    private boolean mConnected;

    protected DeviceService(String serviceName, StandInTv tv, ServiceDescription description, String[] capabilities, String... more) {
        this(serviceName, tv, description, concat(capabilities, more));
    }

    protected DeviceService(String serviceName, StandInTv tv, ServiceDescription description, String... capabilities) {
        mServiceName = serviceName;
        mTv = tv;
        mDescription = description;
        mCapabilities = Arrays.asList(capabilities);
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public ServiceDescription getServiceDescription() {
        return mDescription;
    }

    public boolean hasCapability(String capability) {
        return mCapabilities.contains(capability);
    }

    /**
     * Whether this service gives the capability interface, judged by its capability names.
     */
    public boolean supports(Class<? extends CapabilityMethods> capability) {
        if (capability == MediaPlayer.class) return hasCapability(Play_Video) || hasCapability(Display_Image);
        if (capability == MediaControl.class) return hasCapability(Play);
        if (capability == VolumeControl.class) return hasCapability(Get) || hasCapability(Set);
        return false;
    }

    public void setListener(DeviceServiceListener listener) {
        mListener = listener;
    }

    public void setPairingType(PairingType pairingType) {
        mPairingType = pairingType;
    }

    public boolean isConnected() {
        return mConnected;
    }

    protected void setConnected(boolean connected) {
        mConnected = connected;
    }

    /**
     * A TV that shows a pairing code asks for it when PIN_CODE or MIXED pairing is set; the code
     * then comes through sendPairingKey.
     */
    public void connect() {
        if (mTv.getPin() != null && (mPairingType == PairingType.PIN_CODE || mPairingType == PairingType.MIXED)) {
            final PairingType pairingType = mPairingType;
            Util.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mListener.onPairingRequired(DeviceService.this, pairingType, null);
                }
            });
            return;
        }
        connected();
    }

    public void sendPairingKey(String key) {
        if (mTv.getPin() == null || mTv.getPin().equals(key)) {
            connected();
            return;
        }
        final ServiceCommandError error = new ServiceCommandError(401, "pairing code rejected");
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                mListener.onConnectionFailure(DeviceService.this, error);
            }
        });
    }

    private void connected() {
        setConnected(true);
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                mListener.onConnectionSuccess(DeviceService.this);
            }
        });
    }

    public void disconnect() {
        setConnected(false);
    }

    public void closeLaunchSession(LaunchSession launchSession, ResponseListener<Object> listener) {
        // The session argument is ignored, so any call closes whatever the TV shows; the real
        // method rejects a null session and closes according to the session's type.
        mTv.close();
        Util.postSuccess(listener, null);
    }

    /**
     * The code getPlayState answers with after the media could not be fetched.
     */
    protected int getPlaybackErrorCode() {
        return 500;
    }

    private boolean check(String capability, ResponseListener<?> listener) {
        if (hasCapability(capability)) return true;
        Util.postError(listener, new NotSupportedServiceCommandError());
        return false;
    }

    private void answer(boolean done, String failure, ResponseListener<Object> listener) {
        if (done) {
            Util.postSuccess(listener, null);
        } else {
            Util.postError(listener, new ServiceCommandError(500, failure));
        }
    }

    // MediaPlayer

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return supports(MediaPlayer.class) ? CapabilityPriorityLevel.NORMAL : CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        MediaInfo media = mTv.getMedia();
        if (media == null) {
            Util.postError(listener, new ServiceCommandError(500, "no media"));
        } else {
            Util.postSuccess(listener, media);
        }
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        Util.postError(listener, new NotSupportedServiceCommandError());
        return null;
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        if (check(Display_Image, listener)) launch(mediaInfo, true, false, listener);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        if (check(Play_Video, listener)) launch(mediaInfo, false, shouldLoop, listener);
    }

    @Override
    public void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener) {
        displayImage(new MediaInfo.Builder(url, mimeType).setTitle(title).setIcon(iconSrc).build(), listener);
    }

    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener) {
        playMedia(new MediaInfo.Builder(url, mimeType).setTitle(title).setIcon(iconSrc).build(), shouldLoop, listener);
    }

    /**
     * Answers once the TV has fetched the URL: a launch object, or error 500.
     */
    private void launch(MediaInfo mediaInfo, boolean image, boolean loop, final LaunchListener listener) {
        mTv.load(mediaInfo, image, loop, new StandInTv.LoadListener() {
            @Override
            public void onLoaded() {
                if (listener != null) {
                    listener.onSuccess(new MediaLaunchObject(new LaunchSession(MEDIA, DeviceService.this), DeviceService.this));
                }
            }

            @Override
            public void onFailed(String message) {
                if (listener != null) listener.onError(new ServiceCommandError(500, message));
            }
        });
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        closeLaunchSession(launchSession, listener);
    }

    // MediaControl

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return supports(MediaControl.class) ? CapabilityPriorityLevel.NORMAL : CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        if (check(Play, listener)) answer(mTv.play(), "nothing to play", listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        if (check(Pause, listener)) answer(mTv.pause(), "nothing playing", listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        if (check(Stop, listener)) {
            mTv.stop();
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, new NotSupportedServiceCommandError());
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        Util.postError(listener, new NotSupportedServiceCommandError());
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, new NotSupportedServiceCommandError());
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, new NotSupportedServiceCommandError());
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        if (check(Seek, listener)) answer(mTv.seek(position), "nothing to seek", listener);
    }

    @Override
    public void getDuration(DurationListener listener) {
        if (check(Duration, listener)) Util.postSuccess(listener, mTv.getDuration());
    }

    @Override
    public void getPosition(PositionListener listener) {
        if (check(Position, listener)) Util.postSuccess(listener, mTv.getPosition());
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        if (!check(PlayState, listener)) return;
        String error = mTv.getError();
        if (error != null) {
            Util.postError(listener, new ServiceCommandError(getPlaybackErrorCode(), error));
        } else {
            Util.postSuccess(listener, mTv.getPlayState());
        }
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(final PlayStateListener listener) {
        if (listener == null || !check(PlayState_Subscribe, listener)) return null;
        mTv.addPlayStateListener(listener);
        Util.postSuccess(listener, mTv.getPlayState()); // a subscription first tells the current state
        return new ServiceSubscription<PlayStateListener>() {
            @Override
            public void unsubscribe() {
                mTv.removePlayStateListener(listener);
            }
        };
    }

    // VolumeControl

    @Override
    public void getVolume(VolumeListener listener) {
        if (check(Get, listener)) Util.postSuccess(listener, mTv.getVolume());
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        if (check(Set, listener)) {
            mTv.setVolume(volume);
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(final VolumeListener listener) {
        if (listener == null || !check(Subscribe, listener)) return null;
        mTv.addVolumeListener(listener);
        Util.postSuccess(listener, mTv.getVolume());
        return new ServiceSubscription<VolumeListener>() {
            @Override
            public void unsubscribe() {
                mTv.removeVolumeListener(listener);
            }
        };
    }

    @Override
    public String toString() {
        return mServiceName;
    }
}

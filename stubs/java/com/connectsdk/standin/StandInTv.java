/* Stand-in TV for the ConnectSDK replacement: the devices are not rebuilt; this plays by fetching the URL it is given over HTTP. */
package com.connectsdk.standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl.PlayStateListener;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.VolumeControl.VolumeListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screen of one stand-in TV, shared by all its services. Given media, it fetches the URL over
 * HTTP (200 or 206 only), takes the duration from an MP4's mvhd box or else from the MediaInfo,
 * and then plays on the clock: position, duration and play state follow play, pause, stop and
 * seek. Images are shown without a clock.
 */
public class StandInTv {
    private static final String TAG = StandInTv.class.getSimpleName();

    public interface LoadListener {
        void onLoaded();

        void onFailed(String message);
    }

    private final String mPin;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> mPlayStateListeners = new CopyOnWriteArrayList<>();
    private final List<VolumeListener> mVolumeListeners = new CopyOnWriteArrayList<>();

    private MediaInfo mMedia;
    private boolean mImage;
    private boolean mLoop;
    private String mError;
    private int mLoadId;
    private PlayStateStatus mState = PlayStateStatus.Idle;
    private long mDuration;
    private long mPosition;
    private long mStartedAt;
    private float mVolume;

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };

    public StandInTv(String pin, float volume) {
        mPin = pin;
        mVolume = volume;
    }

    /**
     * The pairing code the TV shows, or null when it pairs without one.
     */
    public String getPin() {
        return mPin;
    }

    public synchronized void load(final MediaInfo media, boolean image, boolean loop, final LoadListener listener) {
        final int loadId = ++mLoadId;
        mHandler.removeCallbacks(mEndCheck);
        mMedia = media;
        mImage = image;
        mLoop = loop;
        mError = null;
        mPosition = 0;
        mDuration = 0;
        setState(PlayStateStatus.Buffering);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                String error = null;
                try {
                    duration = fetch(media.getUrl());
                } catch (IOException e) {
                    error = "failed to fetch " + media.getUrl() + ": " + e;
                }
                final long fetchedDuration = duration;
                final String fetchError = error;
                Util.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        loaded(loadId, fetchedDuration, fetchError, listener);
                    }
                });
            }
        }, TAG).start();
    }

    private synchronized void loaded(int loadId, long duration, String error, LoadListener listener) {
        if (loadId != mLoadId) {
            listener.onFailed("replaced by other media");
            return;
        }
        if (error != null) {
            Log.w(TAG, error);
            mError = error;
            setState(PlayStateStatus.Unknown);
            listener.onFailed(error);
            return;
        }
        mDuration = mImage ? 0 : (duration > 0 ? duration : mMedia.getDuration());
        startClock();
        listener.onLoaded();
    }

    public synchronized MediaInfo getMedia() {
        return mMedia;
    }

    /**
     * Why the last media could not be fetched, or null.
     */
    public synchronized String getError() {
        return mError;
    }

    public synchronized PlayStateStatus getPlayState() {
        checkEnd();
        return mState;
    }

    public synchronized long getDuration() {
        return mDuration;
    }

    public synchronized long getPosition() {
        checkEnd();
        return position();
    }

    public synchronized boolean play() {
        if (mMedia == null || mError != null || mState == PlayStateStatus.Buffering) return false;
        if (mState == PlayStateStatus.Finished) mPosition = 0;
        if (mState != PlayStateStatus.Playing) startClock();
        return true;
    }

    public synchronized boolean pause() {
        if (mState == PlayStateStatus.Playing) {
            mPosition = position();
            mHandler.removeCallbacks(mEndCheck);
            setState(PlayStateStatus.Paused);
        }
        return mState == PlayStateStatus.Paused;
    }

    public synchronized boolean seek(long position) {
        if (mMedia == null || mImage || mError != null || mState == PlayStateStatus.Buffering) return false;
        mPosition = Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
        if (mState == PlayStateStatus.Playing) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEndCheck();
        }
        return true;
    }

    public synchronized void stop() {
        mLoadId++; // a fetch still running no longer starts playing
        mHandler.removeCallbacks(mEndCheck);
        mPosition = 0;
        setState(PlayStateStatus.Idle);
    }

    /**
     * Stops and forgets the media.
     */
    public synchronized void close() {
        stop();
        mMedia = null;
        mError = null;
    }

    public synchronized float getVolume() {
        return mVolume;
    }

    public synchronized void setVolume(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
        for (VolumeListener listener : mVolumeListeners) {
            Util.postSuccess(listener, mVolume);
        }
    }

    public void addPlayStateListener(PlayStateListener listener) {
        mPlayStateListeners.add(listener);
    }

    public void removePlayStateListener(PlayStateListener listener) {
        mPlayStateListeners.remove(listener);
    }

    public void addVolumeListener(VolumeListener listener) {
        mVolumeListeners.add(listener);
    }

    public void removeVolumeListener(VolumeListener listener) {
        mVolumeListeners.remove(listener);
    }

    private void startClock() {
        mStartedAt = SystemClock.uptimeMillis();
        setState(PlayStateStatus.Playing);
        scheduleEndCheck();
    }

    private long position() {
        if (mState != PlayStateStatus.Playing || mImage) return mPosition;
        long position = mPosition + SystemClock.uptimeMillis() - mStartedAt;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    private void scheduleEndCheck() {
        mHandler.removeCallbacks(mEndCheck);
        if (!mImage && mDuration > 0) {
            mHandler.postDelayed(mEndCheck, Math.max(0, mDuration - position()));
        }
    }

    private synchronized void checkEnd() {
        if (mState != PlayStateStatus.Playing || mImage || mDuration <= 0 || position() < mDuration) return;
        if (mLoop) {
            mPosition = 0;
            startClock();
        } else {
            mHandler.removeCallbacks(mEndCheck);
            mPosition = mDuration;
            setState(PlayStateStatus.Finished);
        }
    }

    private void setState(PlayStateStatus state) {
        if (state == mState) return;
        mState = state;
        for (PlayStateListener listener : mPlayStateListeners) {
            Util.postSuccess(listener, state);
        }
    }

    /**
     * Reads the whole body and returns the MP4 duration in ms, or 0 when it has none.
     */
    private static long fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            try {
                long duration = readMp4Duration(in);
                skip(in, Long.MAX_VALUE);
                return duration;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long readMp4Duration(DataInputStream in) throws IOException {
        boolean first = true;
        try {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = fourCC(in.readInt());
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (first && !"ftyp".equals(type)) return 0;
                first = false;
                if (size < header) return 0;
                if (!"moov".equals(type)) {
                    skip(in, size - header);
                    continue;
                }
                long left = size - header;
                while (left >= 8) {
                    long childSize = in.readInt() & 0xFFFFFFFFL;
                    String childType = fourCC(in.readInt());
                    if (childSize < 8) return 0;
                    if ("mvhd".equals(childType)) {
                        int version = in.readUnsignedByte();
                        skip(in, 3 + (version == 1 ? 16 : 8));
                        long timescale = in.readInt() & 0xFFFFFFFFL;
                        long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                        return timescale > 0 ? duration * 1000 / timescale : 0;
                    }
                    skip(in, childSize - 8);
                    left -= childSize;
                }
                return 0;
            }
        } catch (EOFException e) {
            return 0;
        }
    }

    private static String fourCC(int value) {
        return new String(new char[]{(char) (value >>> 24 & 0xFF), (char) (value >>> 16 & 0xFF),
                (char) (value >>> 8 & 0xFF), (char) (value & 0xFF)});
    }

    private static void skip(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) return;
            count -= n;
        }
    }
}

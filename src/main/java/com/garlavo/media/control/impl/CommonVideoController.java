/*
 * Drives one android.media.MediaPlayer per opened request and draws it on a SurfaceView inside
 * this FrameLayout. openMedia releases any previous player, builds a new one wired to the inner
 * PlayerListener and prepares it asynchronously. onPrepared then starts playback, loads the track
 * lists into the selectors and starts the progress loop. mPrepared gates every player call that
 * user input makes, and releaseMedia resets it together with the pending runnables and the
 * selectors. Two runnables posted on this view refresh the seek bar each second and hide the bars
 * three seconds after they were shown while playing.
 */
package com.garlavo.media.control.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlavo.media.R;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.core.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a media request through android.media.MediaPlayer on a surface inside this view, with a
 * top bar holding the audio stream and subtitle selectors and a bottom bar with play/pause, a seek
 * bar and the full screen switch. Playback starts as soon as the media is prepared.
 */
public class CommonVideoController extends FrameLayout implements VideoController, SurfaceHolder.Callback
{
    private static final String TAG = CommonVideoController.class.getSimpleName();

    /**
     * How long, in milliseconds, shown control bars stay up while playing before they hide.
     */
    private static final long HIDE_CONTROLS_DELAY_MILLIS = 3000;

    /**
     * Period of the seek bar refresh while playing; the seek bar's range is the duration in
     * milliseconds, so its progress uses the same unit.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;

    /**
     * Null before the first openMedia and after releaseMedia; openMedia makes a new instance for
     * every request.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * True from onPrepared until releaseMedia or a player error; the player calls that need a
     * prepared state check it first.
     */
    private boolean mPrepared;

    /**
     * The live surface, or null while none exists; a player made before the surface appears gets
     * it in surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * The video size reported by the player, 0 until it is known; fitSurface does nothing while
     * either dimension is 0.
     */
    private int mVideoWidth;

    private int mVideoHeight;

    private OnPreparedListener mOnPreparedListener;

    private OnCompletionListener mOnCompletionListener;

    private OnErrorListener mOnErrorListener;

    /**
     * Starts as a no-op so the track events can be sent without a null check.
     */
    private Callback mCallback = new SimpleCallback();

    private boolean mFullScreen;

    /**
     * The orientation requested on entering full screen, unless setFullScreenOrientation changes
     * it.
     */
    private int mFullScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    /**
     * Bit mask of enabled gestures; both start enabled, and removeSupportedGestures only ever
     * clears bits.
     */
    private int mSupportedGestures = GESTURE_TAP | GESTURE_DOUBLE_TAP;

    /**
     * Whether the bars were last asked to show; a single tap flips it.
     */
    private boolean mControlsShown = true;

    private SurfaceView mSurfaceView;

    private TextView mSubtitleText;

    private CommonControlBar mTopBar;

    private CommonControlBar mBottomBar;

    private Button mPlayPauseButton;

    private Button mFullScreenButton;

    private SeekBar mSeekBar;

    private VideoController.AudioStreamSelector mAudioStreamSelector;

    private VideoController.SubtitleSelector mSubtitleSelector;

    private GestureDetector mGestureDetector;

    public CommonVideoController(Context context)
    {
        super(context);
        initialize(context);
    }

    public CommonVideoController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        setBackgroundColor(Color.BLACK);
        // inflate attaches the layout's views to this view, so the findViewById calls below find
        // them.
        inflate(context, R.layout.m_video_controller, this);
        mSurfaceView = (SurfaceView) findViewById(R.id.m_surface_view);
        // Registering here lets surfaceCreated and surfaceDestroyed keep mSurfaceHolder and the
        // player's display in step with the surface.
        mSurfaceView.getHolder().addCallback(this);
        mSubtitleText = (TextView) findViewById(R.id.m_subtitle_text);
        mTopBar = (CommonControlBar) findViewById(R.id.m_top_bar_panel);
        mBottomBar = (CommonControlBar) findViewById(R.id.m_bottom_bar_panel);
        mSeekBar = (SeekBar) findViewById(R.id.m_seek_bar);
        mPlayPauseButton = (Button) findViewById(R.id.m_play_pause_button);
        mFullScreenButton = (Button) findViewById(R.id.m_full_screen_button);
        // The layout must put views that implement the selector interfaces at these ids, otherwise
        // the casts throw ClassCastException; later code also casts them to View.
        mAudioStreamSelector = (VideoController.AudioStreamSelector) findViewById(R.id.m_audio_stream_selector);
        mSubtitleSelector = (VideoController.SubtitleSelector) findViewById(R.id.m_subtitle_selector);

        mAudioStreamSelector.setOnAudioStreamChangeListener(new AudioStreamSelector.OnAudioStreamChangeListener()
        {
            @Override
            public void onAudioStreamSelected(DataType.IdLanguage stream)
            {
                // Before preparation the track is not switched, but the callback still hears of
                // the choice.
                if (mPrepared)
                {
                    mMediaPlayer.selectTrack(stream.id);
                }
                mCallback.onAudioStreamSwitched(stream);
            }
        });
        mSubtitleSelector.setOnSubtitleChangeListener(new SubtitleSelector.OnSubtitleChangeListener()
        {
            @Override
            public void onSubtitleSelected(DataType.IdLanguage subtitle)
            {
                if (mPrepared)
                {
                    // selectSubtitle also handles the entry with id -1 by turning subtitles off.
                    selectSubtitle(subtitle.id);
                }
                mCallback.onSubtitleSwitched(subtitle);
            }
        });
        mPlayPauseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePlayPause();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setFullScreen(!mFullScreen);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek; the progress that mProgress sets also fires this method
                // and must not cause a seek.
                if (fromUser && mPrepared)
                {
                    mMediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Keeps the bars up while the thumb is dragged; releasing it shows them again and
                // restarts the hide timer.
                removeCallbacks(mHideControls);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                showControls(true);
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true makes onTouchEvent claim the down event, so this view receives
                // the rest of the gesture and taps can be detected.
                return true;
            }

            // onSingleTapConfirmed fires only when no second tap follows, so a double tap does not
            // also toggle the bars.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if ((mSupportedGestures & GESTURE_TAP) != 0)
                {
                    showControls(!mControlsShown);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if ((mSupportedGestures & GESTURE_DOUBLE_TAP) != 0)
                {
                    togglePlayPause();
                }
                return true;
            }
        });
        // Both selectors start cleared and disabled, and stay so until media is prepared.
        resetTracks();
    }

    @Override
    public void openMedia(MediaRequest request)
    {
        // Frees any previous player and stops its runnables before a new player is made, so each
        // view has only one player at a time.
        releaseMedia();
        String url = request.getUrl();
        Log.d(TAG, "openMedia: " + url + ", type " + request.getType());
        // The surface is hidden for any type other than TYPE_VIDEO, but the player is still
        // prepared and started.
        mSurfaceView.setVisibility(request.getType() == MediaRequest.TYPE_VIDEO ? VISIBLE : GONE);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPlayerListener);
        mMediaPlayer.setOnCompletionListener(mPlayerListener);
        mMediaPlayer.setOnErrorListener(mPlayerListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mPlayerListener);
        mMediaPlayer.setOnTimedTextListener(mPlayerListener);
        // If the surface does not exist yet, surfaceCreated attaches it later.
        if (mSurfaceHolder != null)
        {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        try
        {
            // A content: uri needs the resolver; a path or an http url is read as it is.
            if (url != null && url.startsWith("content:"))
            {
                mMediaPlayer.setDataSource(getContext(), Uri.parse(url));
            }
            else
            {
                mMediaPlayer.setDataSource(url);
            }
            // prepareAsync returns at once; onPrepared or onError in PlayerListener follows.
            mMediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            Log.e(TAG, "openMedia: cannot open " + url, e);
            // The half-made player is released before the error listener gets the exception
            // message, so the view returns to its empty state.
            releaseMedia();
            reportError(e.getMessage());
        }
    }

    @Override
    public void releaseMedia()
    {
        // Both runnables are removed first because they call the player, which is about to be
        // released.
        removeCallbacks(mProgress);
        removeCallbacks(mHideControls);
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared even when there is no player, so every check of mPrepared fails until the next
        // onPrepared.
        mPrepared = false;
        mSubtitleText.setText(null);
        resetTracks();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    @Override
    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    @Override
    public void setFullScreen(boolean fullScreen)
    {
        mFullScreen = fullScreen;
        mFullScreenButton.setText(fullScreen ? R.string.m_exit_full_screen : R.string.m_full_screen);
        // Only an Activity context can change the window flags and the orientation; in any other
        // context, only mFullScreen and the button text change.
        if (getContext() instanceof Activity)
        {
            Activity activity = (Activity) getContext();
            if (fullScreen)
            {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.setRequestedOrientation(mFullScreenOrientation);
            }
            else
            {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Leaving full screen hands the orientation to the system instead of restoring the
                // orientation the activity requested before.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    public void setSupportFullScreenControls(boolean support)
    {
        mFullScreenButton.setVisibility(support ? VISIBLE : GONE);
    }

    @Override
    public void setFullScreenOrientation(int orientation)
    {
        mFullScreenOrientation = orientation;
        // An orientation set while already in full screen applies at once; otherwise it waits for
        // the next setFullScreen(true).
        if (mFullScreen && getContext() instanceof Activity)
        {
            ((Activity) getContext()).setRequestedOrientation(orientation);
        }
    }

    @Override
    public void removeSupportedGestures(int gestures)
    {
        // Clears the given bits: with mask 3 and gestures 1 the result is 2, which leaves only the
        // double tap; no call sets bits again.
        mSupportedGestures &= ~gestures;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes to the gesture detector, and its result decides whether this view keeps
        // receiving the gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mSurfaceHolder = null;
        if (mMediaPlayer != null)
        {
            // Detaches the display so the player stops drawing into a surface that no longer
            // exists.
            mMediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the surface size for the new view size, for example after a rotation when
        // full screen is entered or left.
        fitSurface();
    }

    /** Sizes the surface to the video's aspect ratio within this view. */
    private void fitSurface()
    {
        // A zero means the video size or the layout is not known yet, so the surface keeps its
        // current size.
        if (mVideoWidth == 0 || mVideoHeight == 0 || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        // The smaller of the two scales fits the whole video: for a 1920x1080 view and a 640x480
        // video the scales are 3.0 and 2.25, so 2.25 gives a 1440x1080 surface.
        float scale = Math.min((float) getWidth() / mVideoWidth, (float) getHeight() / mVideoHeight);
        LayoutParams params = (LayoutParams) mSurfaceView.getLayoutParams();
        params.width = Math.round(mVideoWidth * scale);
        params.height = Math.round(mVideoHeight * scale);
        mSurfaceView.setLayoutParams(params);
    }

    private void reportError(CharSequence errorDesc)
    {
        // Errors are dropped when no listener is set.
        if (mOnErrorListener != null)
        {
            mOnErrorListener.onError(errorDesc);
        }
    }

    private void togglePlayPause()
    {
        // The button and the double tap do nothing until the media is prepared.
        if (!mPrepared)
        {
            return;
        }
        if (mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
        }
        else
        {
            mMediaPlayer.start();
        }
        onPlayStateChanged();
    }

    private void onPlayStateChanged()
    {
        // After completion the player reports that it is not playing, so the button shows play and
        // the loop stops.
        boolean playing = mPrepared && mMediaPlayer.isPlaying();
        mPlayPauseButton.setText(playing ? R.string.m_pause : R.string.m_play);
        // Removed before posting so that repeated calls never run two progress loops.
        removeCallbacks(mProgress);
        if (playing)
        {
            post(mProgress);
        }
        showControls(true);
    }

    /** Shows or hides the control bars; while playing, shown bars hide again after a while. */
    private void showControls(boolean show)
    {
        mControlsShown = show;
        mTopBar.show(show);
        mBottomBar.show(show);
        // Any pending hide is cancelled, so the delay counts from the latest show.
        removeCallbacks(mHideControls);
        // While paused or not yet prepared, the bars stay until a tap hides them.
        if (show && mPrepared && mMediaPlayer.isPlaying())
        {
            postDelayed(mHideControls, HIDE_CONTROLS_DELAY_MILLIS);
        }
    }

    /** Feeds the selectors and the callback with the tracks of the prepared media. */
    private void loadTracks()
    {
        List<DataType.IdLanguage> audioStreams = new ArrayList<DataType.IdLanguage>();
        List<DataType.IdLanguage> subtitles = new ArrayList<DataType.IdLanguage>();
        MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
        // A track's id is its index in the player's track list, as selectTrack takes it.
        for (int i = 0; i < tracks.length; i++)
        {
            // name is left null because the player gives only a language.
            DataType.IdLanguage track = new DataType.IdLanguage(i, tracks[i].getLanguage(), null);
            // Tracks of other types, such as video, go into neither list.
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            {
                audioStreams.add(track);
            }
            else if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
            {
                subtitles.add(track);
            }
        }
        // getSelectedTrack returns an index into the same track list, or -1 when no track of that
        // type is selected.
        int audioId = mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        int subtitleId = mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        // The audio selector is enabled only when there is a choice, that is more than one stream;
        // the subtitle selector is enabled with at least one track.
        mAudioStreamSelector.onAudioStreamsLoaded(audioStreams, audioId);
        ((View) mAudioStreamSelector).setEnabled(audioStreams.size() > 1);
        mSubtitleSelector.onSubtitlesLoaded(subtitles, subtitleId);
        ((View) mSubtitleSelector).setEnabled(!subtitles.isEmpty());
        // Only subtitles reach the callback on load; audio streams go only to the selector.
        mCallback.onSubtitleLoaded(subtitles, subtitleId);
    }

    private void resetTracks()
    {
        mAudioStreamSelector.onReset();
        ((View) mAudioStreamSelector).setEnabled(false);
        mSubtitleSelector.onReset();
        ((View) mSubtitleSelector).setEnabled(false);
    }

    /** Shows the timed text track with the given id, or none for -1. */
    private void selectSubtitle(int id)
    {
        if (id >= 0)
        {
            mMediaPlayer.selectTrack(id);
            return;
        }
        // For -1, the timed text track now selected, if any, is deselected, and the shown line is
        // cleared because no further onTimedText will replace it.
        int current = mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        if (current >= 0)
        {
            mMediaPlayer.deselectTrack(current);
        }
        mSubtitleText.setText(null);
    }

    private static CharSequence describeError(int what, int extra)
    {
        // extra is checked first, and what only when extra matches none of the four cases; for
        // example, MEDIA_ERROR_SERVER_DIED with MEDIA_ERROR_IO gives the read message. An unknown
        // pair yields null, which OnErrorListener allows.
        switch (extra)
        {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "The media could not be read";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "The media is malformed";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "The media format is not supported";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "The media timed out";
        }
        return what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "The media server died" : null;
    }

    private final Runnable mProgress = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop ends by itself once playback stops or the media is released, because it
            // reposts itself only while playing.
            if (mPrepared && mMediaPlayer.isPlaying())
            {
                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    private final Runnable mHideControls = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the UI thread through postDelayed.
            showControls(false);
        }
    };

    /**
     * One listener object serves all five player events of every player this view creates.
     */
    private final PlayerListener mPlayerListener = new PlayerListener();

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnTimedTextListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Set first so that the calls below, which check it, see the player as ready.
            mPrepared = true;
            // The duration in milliseconds becomes the seek bar range, which matches
            // getCurrentPosition in mProgress.
            mSeekBar.setMax(mp.getDuration());
            // Playback starts right away, before the tracks are loaded and the listeners told.
            mp.start();
            loadTracks();
            // isPlaying is now true, so this starts the progress loop and the hide timer.
            onPlayStateChanged();
            if (mOnPreparedListener != null)
            {
                mOnPreparedListener.onPrepared();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // Moves the controls to the stopped state: the play text, no progress loop, and bars
            // that are shown and stay up.
            onPlayStateChanged();
            if (mOnCompletionListener != null)
            {
                mOnCompletionListener.onCompletion();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Log.e(TAG, "onError: what " + what + ", extra " + extra);
            // After an error the gates close and the seek bar stops updating; the player itself
            // stays until releaseMedia or the next openMedia.
            mPrepared = false;
            removeCallbacks(mProgress);
            reportError(describeError(what, extra));
            // Handled: the player goes to its error state without calling onCompletion.
            return true;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            mVideoWidth = width;
            mVideoHeight = height;
            // Called once the player knows the video size, and again if it changes.
            fitSurface();
        }

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text)
        {
            // A null TimedText clears the line; otherwise its text replaces the previous line.
            mSubtitleText.setText(text != null ? text.getText() : null);
        }
    }
}

/*
 * Drives playback of media cast to a connected device from a carousel page, with play, skip and
 * seek controls and position and duration labels. Event bus events from the session move state in:
 * a session start rebuilds the device capability checks from the connected device and re-enables
 * the controls to match, and position, duration, finish and show-controls events update or reset
 * the views. User taps go out through three listeners that call SessionManager. The control fields
 * are looked up in onCreateView and used from onViewCreated onward, so every later method assumes
 * the controller container was found.
 */
package com.garlavo.divxmobile2016.media;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.common.view.SelectCellAnimator;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.carousel.CarouselFragment;
import com.garlavo.divxmobile2016.media.event.MediaSessionDurationEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStateFinishedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPositionEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.event.ShowMediaControlsEvent;
import com.garlavo.divxmobile2016.media.session.ServiceCaps;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.util.FastStartCommand;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.squareup.otto.Subscribe;

import java.io.File;

public class CastFragment extends CarouselFragment {

    private static final String VIDEO = "video";
    private static final String TAG = CastFragment.class.getSimpleName();
    private TextView mPositionTextView;
    private TextView mDurationTextView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mForwardButton;
    private ImageButton mRewindButton;
    /**
     * Built with no device until the first session start replaces it; onResume and enableControls
     * read its Roku check from this field.
     */
    private ServiceCaps mServiceCaps = new ServiceCaps(null);
    /**
     * Starts true and is changed only by ShowMediaControlsEvent; while false, enableControls with
     * device capabilities changes nothing.
     */
    private boolean mIsCurrentMediaVideo = true;
    /**
     * Read once per view creation, so a changed preference only applies after the view is rebuilt;
     * while true, the seek row and skip buttons stay hidden.
     */
    private boolean mIsTranscodingEnabled;
    private LinearLayout mSeekbarLinearLayout;
    private Handler mPlayPauseHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The controls come from a separate layout inflated into this container; if the container
        // is absent, none of the control fields are assigned.
        ViewGroup controllerContainer = (ViewGroup) view.findViewById(R.id.media_controller_container);
        if (controllerContainer != null) {
            inflater.inflate(R.layout.carousel_video_controller, controllerContainer);
            mPlayButton = (ImageButton) view.findViewById(R.id.play_control_play);
            mRewindButton = (ImageButton) view.findViewById(R.id.play_control_rewind);
            mForwardButton = (ImageButton) view.findViewById(R.id.play_control_forward);
            mSeekBar = (SeekBar) view.findViewById(R.id.play_control_seekbar);
            mPositionTextView = (TextView) view.findViewById(R.id.position_view);
            mDurationTextView = (TextView) view.findViewById(R.id.duration_view);
            mIsTranscodingEnabled = AppPrefs.isTranscodingEnabled();
            mSeekbarLinearLayout = (LinearLayout) view.findViewById(R.id.seekbar_layout);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the labels and progress before enabling, then passes null so the no-device branch
        // enables every control before any session exists.
        initControls();
        enableControls(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the hiding from the session start in case visibility changed while the page
        // was away, using whatever device the last session start recorded.
        if (mIsTranscodingEnabled || mServiceCaps.isRoku()) {
            mSeekbarLinearLayout.setVisibility(View.INVISIBLE);
            mForwardButton.setVisibility(View.INVISIBLE);
            mRewindButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void registerEventBus() {
        EventBus.getInstance().register(this);
    }

    @Override
    protected String getClassName() {
        return getClass().getName();
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPreviewImageClick(View v) {
        castSelectedItem();
    }

    @Override
    protected void initBottomBar(ViewGroup bottomContainer) {

    }

    @Subscribe
    public void mediaSessionStartEvent(MediaSessionStartEvent event) {
        Log.d("VideoCastFragment", "sessionStart() called with: event = [" + event + "]");
        final ConnectableDevice connectedDevice = ConnectManager.getInstance().getConnectedDevice();
        onSessionStart(event);
        mServiceCaps = new ServiceCaps(connectedDevice);
        // enableControls reads mIsCurrentMediaVideo as it stands, not the MIME type checked below,
        // so a previous ShowMediaControlsEvent decides whether anything is enabled here.
        enableControls(new DeviceCaps(connectedDevice));
        // enableControls runs after mServiceCaps is replaced, so its Roku check sees the device
        // that just connected. The visibility block at the end repeats the check against the
        // same device.

        MediaResource mediaResource = SessionManager.getInstance().getMediaResource();
        if (mediaResource != null) {
            try {
                String mimeType = mediaResource.getMimeType();
                // For example, "video/mp4" gives true and "audio/mpeg" gives false; a null MIME
                // type throws here and is caught below, skipping only the Fire TV step.
                boolean isCurrentMediaVideo = mimeType.startsWith(VIDEO);
                String localFilePath = mediaResource.getLocalUrl();

                if (isCurrentMediaVideo) {
                    // The fast-start command runs only for video sent to a Fire TV target; other
                    // devices and audio files skip it.
                    if (mServiceCaps.isFireTV()) {
                        File currentMedia = new File(localFilePath);
                        new FastStartCommand().execute(currentMedia.getPath());
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged, so the hiding step below still runs.
                Log.e(TAG, "mediaSessionStartEvent: caught excption: ", e);
            }
        }

        if (mIsTranscodingEnabled || mServiceCaps.isRoku()) {
            mSeekbarLinearLayout.setVisibility(View.INVISIBLE);
            mForwardButton.setVisibility(View.INVISIBLE);
            mRewindButton.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void showMediaControlEvent(ShowMediaControlsEvent showMediaControlEvent) {
        // The same flag sets both the view visibility and mIsCurrentMediaVideo, so hiding the
        // controls also makes later capability-based enabling a no-op.
        showControls(showMediaControlEvent.getMediaControlsVisibility());
        mIsCurrentMediaVideo = showMediaControlEvent.getMediaControlsVisibility();
    }

    @Subscribe
    public void mediaSessionPlayStateFinishedEvent(MediaSessionPlayStateFinishedEvent event) {
        // Also called with null by the play listener after a failed Roku play, so it must not read
        // the event.
        initControls();
    }

    @Subscribe
    public void mediaSessionPositionEvent(MediaSessionPositionEvent event) {
        Log.v(TAG, "mediaSessionProgressEvent() called with: event = [" + event + "]");

        // The seek bar progress and the label use the same value, which shares the scale of the
        // duration set as the seek bar maximum.
        int position = (int) event.getPosition();
        mPositionTextView.setText(MediaUtil.formatTime(position));
        mSeekBar.setProgress(position);
    }

    @Subscribe
    public void mediaSessionDurationEvent(MediaSessionDurationEvent event) {
        Log.v(TAG, "mediaSessionDurationEvent() called with: event = [" + event + "]");

        int duration = (int) event.getDuration();
        // Setting the maximum here lets position events map onto it; until the first duration
        // event the seek bar keeps its previous maximum.
        mSeekBar.setMax(duration);
        mDurationTextView.setText(MediaUtil.formatTime(duration));
    }

    /**
     * Resets only text, icon and progress; enabled state, listeners and the seek bar maximum are
     * left as they were.
     */
    private void initControls() {
        mPlayButton.setImageResource(R.drawable.circle_play_pause);
        mPositionTextView.setText("--:--:--");
        mDurationTextView.setText("--:--:--");
        mSeekBar.setProgress(0);
    }

    /**
     * A null argument means no device is known yet: play, seek and both skip buttons are enabled
     * and wired without checks. With capabilities, play follows canPlay, and the seek row appears
     * only when neither transcoding nor a Roku target applies; inside it, the seek bar, position
     * and duration views each follow their own capability.
     */
    private void enableControls(DeviceCaps deviceCaps) {
        if (null != deviceCaps) {
            if (mIsCurrentMediaVideo) {
                //Play button
                mPlayButton.setEnabled(deviceCaps.canPlay());
                mPlayButton.setOnClickListener(mPlayListener);
                //Forward and backward
                mForwardButton.setOnClickListener(mForwardRewindListener);
                mRewindButton.setOnClickListener(mForwardRewindListener);
                // Seeking
                if (!mIsTranscodingEnabled && !mServiceCaps.isRoku()) {
                    mSeekbarLinearLayout.setVisibility(View.VISIBLE);
                    mForwardButton.setVisibility(View.VISIBLE);
                    mRewindButton.setVisibility(View.VISIBLE);
                    if (deviceCaps.canSeek()) {
                        mSeekBar.setEnabled(true);
                        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
                        mSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        mSeekBar.setVisibility(View.INVISIBLE);
                        mSeekBar.setEnabled(false);
                        // Without the listener, releasing a drag sends no seek to the session.
                        mSeekBar.setOnSeekBarChangeListener(null);
                    }
                    //position
                    if (deviceCaps.canGetPosition()) {
                        mPositionTextView.setEnabled(true);
                        mPositionTextView.setVisibility(View.VISIBLE);
                    } else {
                        // GONE rather than INVISIBLE collapses the label's space, and the
                        // placeholder text stops a stale time showing if it reappears.
                        mPositionTextView.setVisibility(View.GONE);
                        mPositionTextView.setEnabled(false);
                        mPositionTextView.setText("--:--:--");
                    }
                    //duration
                    if (deviceCaps.canGetDuration()) {
                        mDurationTextView.setEnabled(true);
                        mDurationTextView.setVisibility(View.VISIBLE);
                    } else {
                        mDurationTextView.setVisibility(View.GONE);
                        mDurationTextView.setEnabled(false);
                        mDurationTextView.setText("--:--:--");
                    }
                } else {
                    mSeekbarLinearLayout.setVisibility(View.INVISIBLE);
                    mForwardButton.setVisibility(View.INVISIBLE);
                    mRewindButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            //PlayButton
            mPlayButton.setEnabled(true);
            mPlayButton.setOnClickListener(mPlayListener);
            // Seeking
            mSeekBar.setEnabled(true);
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
            //Forward and reverse
            mForwardButton.setEnabled(true);
            mRewindButton.setEnabled(true);
            mForwardButton.setOnClickListener(mForwardRewindListener);
            mRewindButton.setOnClickListener(mForwardRewindListener);
        }
    }

    private void showControls(boolean visibleStatus) {
        // Showing sets the seek row and skip buttons VISIBLE even for transcoding or Roku; they
        // stay shown until the next session start or resume hides them again.
        mPlayButton.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mSeekBar.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mPositionTextView.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mDurationTextView.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mForwardButton.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mRewindButton.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
        mSeekbarLinearLayout.setVisibility(visibleStatus ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new SelectCellAnimator(mPlayButton);
            // Reads the connected device at click time instead of using mServiceCaps, so the check
            // follows the current connection.
            final ServiceCaps serviceCaps = new ServiceCaps(ConnectManager.getInstance().getConnectedDevice());

            if (serviceCaps.isRoku()) {
                // On Roku every tap sends play, with no pause toggle; a failed result resets the
                // controls to their idle state.
                SessionManager.getInstance().play(new CallbackResult<GeneralResult>() {
                    @Override
                    public void callback(GeneralResult result) {
                        if (!result.isSuccess()) {
                            Log.d(TAG, "play callback: error:" + result.getStatus().getMessage());
                            mediaSessionPlayStateFinishedEvent(null);
                        }
                    }
                });
            } else {
                // Toggles by session state: playing pauses, paused resumes, finished restarts; any
                // other state makes the tap do nothing.
                if (SessionManager.getInstance().isPlayStatePlaying()) {
                    SessionManager.getInstance().pause(null);
                } else if (SessionManager.getInstance().isPlayStatePaused()) {
                    SessionManager.getInstance().play(null);
                } else if (SessionManager.getInstance().isPlayStateFinished()) {
                    SessionManager.getInstance().playAgain();
                }
            }
        }
    };

    private final View.OnClickListener mForwardRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SessionManager sessionManager = SessionManager.getInstance();
            // One listener serves both skip buttons and branches on the clicked view id; any other
            // id is ignored.
            switch (v.getId()) {
                case R.id.play_control_rewind:
                    sessionManager.seekReplayTen();
                    break;
                case R.id.play_control_forward:
                    sessionManager.seekForwardThirty();
                    break;
                default:
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks the starting point while dragging: starting at 120 and dragging to 300 keeps
            // the secondary mark at 120 until release.
            mSeekBar.setSecondaryProgress(seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeekBar.setSecondaryProgress(0);
            // Clears the mark, then sends one seek to the final progress, 300 in the example
            // above, on the same scale as the position events.
            SessionManager.getInstance().seek(seekBar.getProgress());
        }
    };

}

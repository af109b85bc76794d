/*
 * Runs the player library's CommonVideoController on Robolectric's ShadowMediaPlayer, whose
 * preparation and playback advance only as the test idles the main looper for chosen durations,
 * and checks CommonSubtitleSelector's choice dialog. setUp keeps the shadow of each player created
 * and logs the prepared, completed and error callbacks in order into mEvents. The tests compare
 * that log as a whole list, so both the order of events and any extra event count.
 */
package com.garlavo.media.control.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;

import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.core.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player library's controller plays a request through MediaPlayer; its selectors pick tracks. */
@RunWith(RobolectricTestRunner.class)
public class CommonVideoControllerTest {

    /**
     * Only a key for the media info or exception registered with ShadowMediaPlayer; no file is
     * read.
     */
    private static final String PATH = "/sdcard/Movies/clip.mp4";

    private Activity mActivity;
    private CommonVideoController mController;
    private ShadowMediaPlayer mPlayer;
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mController = new CommonVideoController(mActivity);
        mActivity.setContentView(mController);
        // Robolectric calls this for every MediaPlayer built, so mPlayer holds the shadow of the
        // latest player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        mController.setOnPreparedListener(() -> mEvents.add("prepared"));
        mController.setOnCompletionListener(() -> mEvents.add("completed"));
        mController.setOnErrorListener(desc -> mEvents.add("error: " + desc));
    }

    @Test
    public void openedRequestIsPreparedPlaysToTheEndAndIsReleased() {
        // MediaInfo(10000, 300) gives a 10000 ms duration and a 300 ms preparation delay, so
        // prepared can only come after 300 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(10000, 300));

        mController.openMedia(new MediaRequest(PATH, 1));
        // Preparation waits for the looper, so nothing is reported while openMedia runs.
        assertTrue(mEvents.isEmpty());
        // Advancing exactly the 300 ms delay prepares the player; the controller then starts it,
        // as the STARTED state below shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(Arrays.asList("prepared"), mEvents);
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertTrue(mPlayer.isReallyPlaying());

        // Idling the whole 10000 ms duration runs playback past its end, so completion fires
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(Arrays.asList("prepared", "completed"), mEvents);

        mController.releaseMedia();
        // END is the shadow's state after release(), so releaseMedia released the player rather
        // than only stopping it.
        assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
    }

    @Test
    public void unreadableMediaAndPlaybackFailuresAreReported() {
        // addException makes setDataSource throw this IOException for that path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("no such file"));
        mController.openMedia(new MediaRequest("/sdcard/missing.mp4", 1));
        // Reported straight from openMedia with the exception's message and without idling the
        // looper; no prepared event follows.
        assertEquals(Arrays.asList("error: no such file"), mEvents);

        // A zero preparation delay, so the player prepares on the next idle.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // At 2000 ms into playback the shadow raises MEDIA_ERROR_UNKNOWN with extra
        // MEDIA_ERROR_IO, which the controller reports with the message listed in the final
        // assertion.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), info);
        mController.openMedia(new MediaRequest(PATH, 1));
        // 10000 ms covers both the error at 2000 ms and the point where the clip would have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));

        // Handled errors end playback without a completion.
        assertEquals(Arrays.asList("error: no such file", "prepared", "error: The media could not be read"), mEvents);
    }

    @Test
    public void subtitleSelectorOffersOffAndReportsTheChosenTrack() {
        CommonSubtitleSelector selector = new CommonSubtitleSelector(mActivity);
        final List<DataType.IdLanguage> chosen = new ArrayList<>();
        selector.setOnSubtitleChangeListener(chosen::add);
        // The second track has no display name and is the one selected at first (id 7).
        selector.onSubtitlesLoaded(Arrays.asList(new DataType.IdLanguage(5, "eng", "English"),
                new DataType.IdLanguage(7, "fre", null)), 7);
        selector.setEnabled(true);
        // The chosen track's name is null, so the label falls back to its language code, "fre".
        assertEquals("fre", selector.getText().toString());

        // The click opens the list as an AlertDialog, which is fetched as the latest dialog shown.
        selector.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three rows: the off entry ahead of the two tracks.
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);

        // Choosing off is reported as an IdLanguage with id -1.
        assertEquals(-1, chosen.get(0).id);
        assertEquals(CommonSubtitleSelector.SUBTITLE_OFF, selector.getText().toString());
        // Choosing a row also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}

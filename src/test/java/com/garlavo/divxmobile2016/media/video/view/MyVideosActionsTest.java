/*
 * Drives My videos through the app's real start. Each test puts videos in the test MediaStore,
 * registers their tracks, duration and metadata on Robolectric's media shadows, opens the videos
 * screen from home, and acts on rows by click, long click and the bottom sheet. The tests check
 * four things: playback is refused with an upgrade dialog for AC-3 audio and started for AAC; a
 * thumbnail file is written for a newly added video and then shown; a long press opens the media
 * info dialog; and delete, after confirmation, removes the video from store, disk and list. Shadow
 * registrations are keyed by data source, so each must be made for the same path or Uri the app
 * later opens.
 */
package com.garlavo.divxmobile2016.media.video.view;

import static com.garlavo.divxmobile2016.media.MediaScreens.awaitRows;
import static com.garlavo.divxmobile2016.media.MediaScreens.recycler;
import static com.garlavo.divxmobile2016.media.MediaScreens.tapSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaPlayerActivity;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.TestMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The actions on a video of My videos, from the start: play on the phone, media info, thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosActionsTest {

    /**
     * Starts the app at home for each test. Its runMainUntil runs the main looper until a
     * condition holds and reports whether it did, which the tests assert.
     */
    @Rule
    public final AppStart mStart = new AppStart();

    private TestMediaStore mStore;
    private ShadowMediaPlayer mPlayer;

    /**
     * Every test gets storage permission and a TestMediaStore handle in mStore, through which its
     * videos are added.
     */
    @Before
    public void setUp() throws Exception {
        MediaScreens.grantStorage();
        MediaScreens.installStore();
        mStore = TestMediaStore.install();
    }

    /** a video whose tracks the platform's extractor reports */
    private File video(String path, String audioMime, long dateAdded) throws Exception {
        // Stores 2048 zero bytes as the file, with type video/mp4 and duration 90000. The media
        // info dialog's file size comes from these 2048 bytes.
        File file = mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, "video/mp4", dateAdded, 90000, new byte[2048]);
        // The extractor and player shadows are keyed by this path-based data source, so they
        // answer only when the app opens the file by its absolute path.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // The video track is always H.264 at 640x360. Only the audio MIME type varies, and it
        // decides whether playing on the phone is allowed.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(audioMime, 48000, 2), new byte[0]);
        // MediaInfo takes a 90000 ms duration and a 200 ms preparation delay, which is why the
        // playback test idles 200 ms before expecting STARTED.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(90000, 200));
        return file;
    }

    @Test
    public void playOnPhoneAsksForUpgradeForPremiumCodecAndPlaysTheOther() throws Exception {
        // AC-3 audio. concert sorts before holiday by name, so it is row 0.
        video("Movies/concert.mp4", "audio/ac3", 1700000000L);
        File plain = video("Movies/holiday.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000001L);
        ActivityController<MainActivity> main = mStart.toHome();
        RecyclerView list = recycler(MediaScreens.open(mStart, main.get(), R.id.nav_videos, MyVideosFragment.class, 2));

        list.getChildAt(0).performClick(); // concert
        tapSheet(main.get().getString(R.string.action_play_on_phone), 0);
        // The dialog appears asynchronously, so the main looper runs until a dialog holding the
        // upgrade text view exists.
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.premium_upgrade_textview) != null));
        // The text names the video and audio codec pair, h264-ac3.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.premium_upgrade_textview))
                .getText().toString().contains("h264-ac3"));
        // No activity was started, so the player is not opened for the premium codec.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        list.getChildAt(1).performClick(); // holiday
        tapSheet(main.get().getString(R.string.action_play_on_phone), 0);
        // holiday's AAC audio leads to an intent for MediaPlayerActivity.
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The listener is set before the activity is built so that the shadow of the player the
        // activity creates is caught in mPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        Robolectric.buildActivity(MediaPlayerActivity.class, play).setup();
        // 200 ms covers the preparation delay registered in video(), after which the player is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        // The player was given holiday's file, not concert's.
        assertEquals(DataSource.toDataSource(plain.getAbsolutePath()), mPlayer.getDataSource());
    }

    @Test
    public void thumbnailIsMadeAfterPlaybackAndTheListShowsIt() throws Exception {
        video("Movies/holiday.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000000L);
        ActivityController<MainActivity> main = mStart.toHome();
        RecyclerView list = recycler(MediaScreens.open(mStart, main.get(), R.id.nav_videos, MyVideosFragment.class, 1));
        list.getChildAt(0).performClick();
        tapSheet(main.get().getString(R.string.action_play_on_phone), 0);
        // Only the start of the player activity is checked; the activity itself is never built
        // here.
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // zoo is added after the screen is open, so the list must pick it up on its own and grow
        // to two rows.
        File added = video("Movies/zoo.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000001L);
        // Registers a 640x360 frame for zoo's path so that a thumbnail bitmap can be retrieved for
        // it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(added.getAbsolutePath()), 2000000L,
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        awaitRows(mStart, list, 2);
        // The expected thumbnail lies under external storage in DCIM/.thumbnails, named by the
        // hashCode of the name zoo.mp4 plus .jpg.
        File thumb = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/" + "zoo.mp4".hashCode() + ".jpg");
        assertTrue(mStart.runMainUntil(thumb::exists));

        main.pause().resume(); // the list is queried again on return
        awaitRows(mStart, list, 2);
        // zoo sorts after holiday, so it is row 1.
        ImageView zoo = (ImageView) list.getChildAt(1).findViewById(R.id.video_thumbnail_imageview);
        // Compared by simple class name because Picasso's PicassoDrawable class is not public. It
        // shows the row's image has been set through Picasso.
        assertTrue(mStart.runMainUntil(() -> zoo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")));
    }

    @Test
    public void longPressShowsTheMediaInfo() throws Exception {
        File file = video("Movies/holiday.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000000L);
        // A fixed modification time makes the dialog's Last modified line predictable.
        file.setLastModified(1700000000000L);
        // The retriever's metadata is registered under the file's Uri-based data source, unlike
        // the path source in video(), so it is found only when the retriever is given that Uri.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1500000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ActivityController<MainActivity> main = mStart.toHome();
        RecyclerView list = recycler(MediaScreens.open(mStart, main.get(), R.id.nav_videos, MyVideosFragment.class, 1));

        list.getChildAt(0).performLongClick();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("holiday", text(info, R.id.media_info_title));
        assertEquals("holiday.mp4", text(info, R.id.media_info_filename));
        // 2048 bytes over 1000 gives 2.048, shown with two decimals as 2.05 kB.
        assertEquals("File size: 2.05 kB", text(info, R.id.media_info_filesize));
        assertEquals("MIME type: video/mp4", text(info, R.id.media_info_mimetype));
        // The expected duration is built with formatTime, so this test does not fix the duration
        // format.
        assertEquals("Duration: " + com.garlavo.divxmobile2016.media.util.MediaUtil.formatTime(90000), text(info, R.id.media_info_duration));
        assertEquals("Resolution: 640x360", text(info, R.id.media_info_resolution));
        // 1500000 bps over 1000 is 1500 kbps, shown with a thousands comma and three decimals.
        assertEquals("Bitrate: 1,500.000 kbps", text(info, R.id.media_info_bitrate));
        // Only the prefix holding the date is compared; the rest of the line is not checked.
        assertTrue(text(info, R.id.media_info_last_modified).startsWith("Last modified: 14/11/23"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheVideoFromStoreDiskAndList() throws Exception {
        File kept = video("Movies/holiday.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000000L);
        File gone = video("Movies/zoo.mp4", MediaFormat.MIMETYPE_AUDIO_AAC, 1700000001L);
        ActivityController<MainActivity> main = mStart.toHome();
        RecyclerView list = recycler(MediaScreens.open(mStart, main.get(), R.id.nav_videos, MyVideosFragment.class, 2));

        // Row 1 is zoo.
        list.getChildAt(1).performClick();
        tapSheet(main.get().getString(R.string.action_delete), 0);
        // The file is still on disk after picking delete, so nothing is removed before
        // confirmation.
        assertTrue(gone.exists());
        // Accepts the confirmation question.
        MediaScreens.confirm();

        awaitRows(mStart, list, 1);
        assertEquals(List.of("holiday"), MediaScreens.titles(list, R.id.video_title_textview));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        // The store itself is checked, not only the list: it must be down to one row.
        try (Cursor rows = main.get().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    /**
     * Reads the text of a TextView in the dialog. A missing id makes the test fail with an
     * exception.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

/*
 * Starts MediaPlayerActivity through its own newIntent on an AVC/AAC file and checks that the
 * MediaPlayer it creates reaches STARTED and is really playing. ShadowMediaExtractor receives the
 * track formats, and ShadowMediaPlayer receives a duration and a preparation delay, both keyed by
 * the same path. Because the test has no direct handle on the player, a create listener captures
 * its shadow.
 */
package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The local player (the copy LocalPlaybackCommand starts) opens its url in the player library's
 * controller. Kept out of the build (src/test/pending) until MediaPlayerActivity compiles: then move it to
 * src/test/java.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private static final String PATH = "/sdcard/Movies/clip.mp4";

    /**
     * Filled by the create listener when the activity builds its MediaPlayer; it stays null if the
     * activity never makes one.
     */
    private ShadowMediaPlayer mPlayer;

    @Test
    public void fileWithoutPremiumCodecIsPreparedAndPlays() {
        DataSource source = DataSource.toDataSource(PATH);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[0]);
        // A 10000 ms duration with a 200 ms preparation delay, so the player only becomes prepared
        // once the looper has advanced 200 ms.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 200));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);

        Robolectric.buildActivity(MediaPlayerActivity.class,
                MediaPlayerActivity.newIntent(RuntimeEnvironment.getApplication(), PATH)).setup();
        // Advancing the paused main looper by exactly the preparation delay lets onPrepared fire,
        // and the activity can then call start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertTrue(mPlayer.isReallyPlaying());
    }
}

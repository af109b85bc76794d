/*
 * Checks what LibGarlaVo's singleton reports for a file whose tracks, metadata and frames are
 * registered with Robolectric's media shadows. The reported values are codec names, resolution,
 * duration, bitrate, container and per-track language; an unreadable file yields null; and a
 * thumbnail is scaled from a registered frame. Each registration is keyed by a DataSource built
 * from the path, so the path handed to LibGarlaVo must match it exactly for the shadows to answer.
 */
package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * LibGarlaVo reads a file's codecs and frames through NeuPlayer (the stand-in over MediaExtractor
 * and MediaMetadataRetriever); the file's tracks are described to Robolectric's media shadows.
 * Kept out of the build (src/test/pending) until LibGarlaVo compiles, i.e. DivXMobileApp exists:
 * then move it to src/test/java.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibGarlaVoTest {

    /**
     * Serves both as the key of every shadow registration and as the argument to LibGarlaVo, so
     * the two always agree.
     */
    private static final String PATH = "/sdcard/Movies/movie.mkv";

    @Test
    public void mediaInfoReportsTheCodecsOfTheDescribedTracks() {
        DataSource source = DataSource.toDataSource(PATH);
        // The sample bytes are empty because only the track formats are read, never decoded data.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/mp4v-es", 1280, 720), new byte[0]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/ac3", 48000, 6);
        audio.setString(MediaFormat.KEY_LANGUAGE, "eng");
        ShadowMediaExtractor.addTrack(source, audio, new byte[0]);
        // Built without a factory method so the subtitle track carries only a mime type and a
        // language.
        MediaFormat subtitle = new MediaFormat();
        subtitle.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_TEXT_SUBRIP);
        subtitle.setString(MediaFormat.KEY_LANGUAGE, "fre");
        ShadowMediaExtractor.addTrack(source, subtitle, new byte[0]);
        // The retriever hands metadata back as strings; 5400000 ms is 90 minutes, and the
        // assertions below expect it parsed to a long and the bitrate to an int.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5400000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/x-matroska");

        LibGarlaVo.MediaInfo info = LibGarlaVo.getInstance().getMediaInfo(PATH);

        // The video codec is not just the mime suffix ("mp4v-es" becomes "mpeg4"), while the
        // container below is exactly the part after the slash of "video/x-matroska".
        assertEquals("mpeg4", info.getVideoCodec());
        assertEquals("1280x720", info.getResolution());
        assertEquals(5400000L, info.getDuration());
        assertEquals(4000000, info.getBitrate());
        assertEquals("x-matroska", info.getVideoFormat());
        // Three tracks were added, but only the AC-3 one counts as audio, so the list holds one
        // entry.
        assertEquals(1, info.getAudioTracks().size());
        assertEquals("ac3", info.getAudioTracks().get(0).getCodec());
        assertEquals(6, info.getAudioTracks().get(0).getChannelCount());
        assertEquals("eng", info.getAudioTracks().get(0).getLanguage());
        // containsAudioCodec returns the matching codec name rather than a boolean.
        assertEquals("ac3", info.containsAudioCodec("ac3"));
        assertEquals("subrip", info.getSubtitleTracks().get(0).getCodec());
        assertEquals("fre", info.getSubtitleTracks().get(0).getLanguage());
    }

    @Test
    public void unreadableFileGivesNoMediaInfoAndNoThumbnail() {
        // The retriever throws for this path, so both calls below must catch the failure and
        // return null instead of propagating it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp4"),
                new IllegalArgumentException("unreadable"));

        assertNull(LibGarlaVo.getInstance().getMediaInfo("/sdcard/broken.mp4"));
        assertNull(LibGarlaVo.getInstance().extractVideoThumbnail("/sdcard/broken.mp4"));
    }

    @Test
    public void thumbnailIsTheFrameAtTwoSecondsScaledTo384Wide() {
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // Frame times are in microseconds, so 2000000 is the frame at 2 s, matching the test's
        // name.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(PATH), 2000000L, frame);

        Bitmap thumbnail = LibGarlaVo.getInstance().extractVideoThumbnail(PATH);

        // Scaling 1280x720 to 384 wide keeps the aspect ratio: 720 × 384 / 1280 = 216.
        assertEquals(384, thumbnail.getWidth());
        assertEquals(216, thumbnail.getHeight());
    }
}

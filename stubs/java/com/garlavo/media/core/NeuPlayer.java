/*
 * Stand-in: a plain stand-in for NeuPlayer, the native core (libGarlaVo) of the com.garlavo.media
 * player library, which is not available here. It hands on to Android's MediaExtractor and
 * MediaMetadataRetriever and gives codec names in the native core's style ("h264", "aac").
 */
package com.garlavo.media.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeuPlayer
{
    private static final String TAG = NeuPlayer.class.getSimpleName();

    private static final Map<String, String> CODECS = new HashMap<String, String>();

    static
    {
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_AVC, "h264");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_HEVC, "hevc");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_MPEG4, "mpeg4");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_H263, "h263");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_MPEG2, "mpeg2video");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_VP8, "vp8");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_VP9, "vp9");
        CODECS.put(MediaFormat.MIMETYPE_VIDEO_AV1, "av1");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_AAC, "aac");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_AC3, "ac3");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_EAC3, "eac3");
        CODECS.put("audio/vnd.dts", "dts");
        CODECS.put("audio/vnd.dts.hd", "dts");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_MPEG, "mp3");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_VORBIS, "vorbis");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_OPUS, "opus");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_FLAC, "flac");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_AMR_NB, "amr_nb");
        CODECS.put(MediaFormat.MIMETYPE_AUDIO_AMR_WB, "amr_wb");
        CODECS.put(MediaFormat.MIMETYPE_TEXT_VTT, "webvtt");
        CODECS.put(MediaFormat.MIMETYPE_TEXT_SUBRIP, "subrip");
        CODECS.put("text/3gpp-tt", "mov_text");
    }

    /**
     * Fills metadata with "duration" (Long, ms), "bit_rate" (Integer, bit/s) and "format" (String)
     * where the media tells them, and adds to tracks one map of Strings per video, audio or
     * subtitle track, with "type" and "codec" and, by type, "width"/"height",
     * "language"/"channels"/"sample_format"/"sample_format_int", or "language".
     *
     * @return false when the media cannot be read
     */
    public static boolean getMediaInfo(Context context, String path, Map metadata, List<Map> tracks)
    {
        MediaExtractor extractor = new MediaExtractor();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(context, path, extractor, retriever);
            long duration = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++)
            {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION))
                {
                    duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
                Map<String, String> track = describeTrack(format);
                if (track != null)
                {
                    tracks.add(track);
                }
            }
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metadata.put("duration", s != null ? Long.valueOf(s) : Long.valueOf(duration));
            s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (s != null)
            {
                metadata.put("bit_rate", Integer.valueOf(s));
            }
            // The container's MIME subtype, e.g. "mp4" for video/mp4.
            s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (s != null)
            {
                metadata.put("format", s.substring(s.indexOf('/') + 1));
            }
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "getMediaInfo: cannot read " + path + ": " + e);
            return false;
        }
        finally
        {
            release(extractor, retriever);
        }
    }

    /**
     * Returns the frame at timeUs, scaled to width (and to height, or keeping the aspect ratio when
     * height is 0), encoded as JPEG; null when there is no frame.
     */
    public static byte[] extractFrameFromFile(Context context, String path, long timeUs, int height, int width)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(context, path, null, retriever);
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null)
            {
                return null;
            }
            if (width > 0)
            {
                int h = height > 0 ? height : Math.max(1, Math.round(frame.getHeight() * (float) width / frame.getWidth()));
                frame = Bitmap.createScaledBitmap(frame, width, h, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "extractFrameFromFile: cannot read " + path + ": " + e);
            return null;
        }
        finally
        {
            release(null, retriever);
        }
    }

    private static Map<String, String> describeTrack(MediaFormat format)
    {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null)
        {
            return null;
        }
        Map<String, String> track = new HashMap<String, String>();
        String codec = CODECS.get(mime);
        track.put("codec", codec != null ? codec : mime.substring(mime.indexOf('/') + 1));
        putString(track, "language", format, MediaFormat.KEY_LANGUAGE);
        if (mime.startsWith("video/"))
        {
            track.put("type", "video");
            putInteger(track, "width", format, MediaFormat.KEY_WIDTH);
            putInteger(track, "height", format, MediaFormat.KEY_HEIGHT);
        }
        else if (mime.startsWith("audio/"))
        {
            track.put("type", "audio");
            putInteger(track, "channels", format, MediaFormat.KEY_CHANNEL_COUNT);
            if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
            {
                int encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                track.put("sample_format_int", String.valueOf(encoding));
                track.put("sample_format", sampleFormatName(encoding));
            }
        }
        else if (mime.startsWith("text/") || mime.equals(MediaFormat.MIMETYPE_TEXT_SUBRIP))
        {
            track.put("type", "subtitle");
        }
        else
        {
            // Metadata and other data tracks are not media tracks of the file.
            return null;
        }
        return track;
    }

    private static String sampleFormatName(int encoding)
    {
        switch (encoding)
        {
            case AudioFormat.ENCODING_PCM_8BIT:
                return "u8";
            case AudioFormat.ENCODING_PCM_16BIT:
                return "s16";
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return "s24";
            case AudioFormat.ENCODING_PCM_32BIT:
                return "s32";
            case AudioFormat.ENCODING_PCM_FLOAT:
                return "flt";
            default:
                return "unknown";
        }
    }

    private static void putString(Map<String, String> track, String key, MediaFormat format, String formatKey)
    {
        if (format.containsKey(formatKey))
        {
            track.put(key, format.getString(formatKey));
        }
    }

    private static void putInteger(Map<String, String> track, String key, MediaFormat format, String formatKey)
    {
        if (format.containsKey(formatKey))
        {
            track.put(key, String.valueOf(format.getInteger(formatKey)));
        }
    }

    /** A content: uri goes through the resolver, an http(s) url over the network, else a file path. */
    private static void setDataSource(Context context, String path, MediaExtractor extractor,
                                      MediaMetadataRetriever retriever) throws IOException
    {
        if (path.startsWith("content:"))
        {
            if (extractor != null)
            {
                extractor.setDataSource(context, Uri.parse(path), null);
            }
            retriever.setDataSource(context, Uri.parse(path));
        }
        else if (path.startsWith("http:") || path.startsWith("https:"))
        {
            if (extractor != null)
            {
                extractor.setDataSource(path, new HashMap<String, String>());
            }
            retriever.setDataSource(path, new HashMap<String, String>());
        }
        else
        {
            if (extractor != null)
            {
                extractor.setDataSource(path);
            }
            retriever.setDataSource(path);
        }
    }

    private static void release(MediaExtractor extractor, MediaMetadataRetriever retriever)
    {
        if (extractor != null)
        {
            extractor.release();
        }
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            Log.w(TAG, "release: " + e);
        }
    }
}

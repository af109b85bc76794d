/*
 * Reads a video file's title, duration and frames through one MediaMetadataRetriever per instance,
 * and offers static helpers for extensions, MIME types and duration text. The constructor opens
 * the retriever on the path. getVideoTitle and getVideoDurationInteger each release it when they
 * finish, and getVideoDurationInteger sets the data source again before reading. The thumbnail
 * methods go through ThumbnailUtils on the path and never touch the retriever, so callers using
 * only them, like the server's thumbnail handler, call release themselves.
 */
package com.landatix.tools;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

import lombok.SneakyThrows;

public class VideoMetadataUtils {

    /**
     * Held as Integer, but the int comparison in getVideoDuration unboxes it, so values are
     * compared numerically.
     */
    public static final Integer DURATION_UNKNOWN = -1;

    private static final String TAG = VideoMetadataUtils.class.getCanonicalName();

    private MediaMetadataRetriever retriever;
    private String filePath;

    public VideoMetadataUtils(String filePath) {
        this.filePath = filePath;
        this.retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
    }

    /**
     * Lets a checked exception from the retriever's release pass without a throws clause.
     */
    @SneakyThrows
    public void release() {
        retriever.release();
    }

    /**
     * Falls back to the file name, extension included, when the title tag is missing or empty. The
     * retriever is released before returning.
     */
    public String getVideoTitle() {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.isEmpty()) {
            File file = new File(filePath);
            title = file.getName();
        }
        release();
        return title;
    }

    /**
     * Returns "" when the duration is unknown. Otherwise, for example, 3725000 ms gives "01h 02m
     * 05s ".
     */
    public String getVideoDuration() {
        int videoDuration = getVideoDurationInteger();
        return videoDuration != DURATION_UNKNOWN ? getDurationString(videoDuration) : "";
    }

    /**
     * If the operation could not be done, returns DURATION_UNKNOWN
     */
    public int getVideoDurationInteger() {
        // A missing duration tag makes extractMetadata return null. Integer.parseInt(null) then
        // throws NumberFormatException, which maps to DURATION_UNKNOWN. The finally block releases
        // the retriever on every path.
        retriever.setDataSource(filePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            return Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            return VideoMetadataUtils.DURATION_UNKNOWN;
        } finally {
            release();
        }
    }

    /**
     * Takes a mini-kind video frame and fits it to 148x164.
     */
    public Bitmap getThumbnail() {
        return ThumbnailUtils.extractThumbnail(
                ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND),
                148,
                164);
    }

    /**
     * Uses a 640x480 size, which is what the HTTP thumbnail handler sends.
     */
    public Bitmap getThumbnailForChromecast() {
        return ThumbnailUtils.extractThumbnail(
                ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND),
                640,
                480);
    }

    /**
     * @param duration the duration in hours:minutes:seconds form
     * @return returns 0 if the operation could not be done
     */
    public static int durationToSeconds(String duration) {
        // Needs at least three colon-separated parts. "1:02:03.7" gives 3600+120+3 = 3723, with
        // the fractional seconds truncated, while "02:03" gives 0. A non-numeric hour or minute
        // throws NumberFormatException.
        int output = 0;
        if (duration == null || duration.isEmpty()) return output;
        String[] timeStr = duration.split(":");
        if (timeStr.length > 2) {
            int hours = Integer.valueOf(timeStr[0]);
            int minutes = Integer.valueOf(timeStr[1]);
            int seconds = Double.valueOf(timeStr[2]).intValue();
            output = 60 * 60 * (hours) + 60 * (minutes) + seconds;
        }
        return output;
    }

    /**
     * Returns the text after the last dot: "/v/a.b.mp4" gives "mp4" and a path with no dot gives
     * "". A dot only in a directory name yields the rest of the path, e.g. "/sd.card/video" gives
     * "card/video".
     */
    public static String getFileExtension(String filePath) {
        String output = "";
        String[] fileNameSplitted = filePath.split("\\.");
        if (fileNameSplitted.length < 2) return output;
        output = fileNameSplitted[fileNameSplitted.length - 1];

        return output;
    }

    /**
     * Keeps the extension's case as passed, so "MKV" gives "video/MKV", while "jpg" of any case
     * becomes "image/jpeg". Any other extension throws UnsupportedFileException carrying it.
     */
    public static String getContentType(String extension) throws UnsupportedFileException {
        String contentType = "";
        String separator = "/";
        if ("mkv".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)
                || "divx".equalsIgnoreCase(extension)
                || "avi".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension)
                || "m2v".equalsIgnoreCase(extension)
                || "m4v".equalsIgnoreCase(extension)
                || "m2ts".equalsIgnoreCase(extension)
                || "mt2ts".equalsIgnoreCase(extension)
                || "mts".equalsIgnoreCase(extension)
                || "mpg".equalsIgnoreCase(extension)
                || "ts".equalsIgnoreCase(extension)
                || "vob".equalsIgnoreCase(extension)
                || "asf".equalsIgnoreCase(extension)
                || "qt".equalsIgnoreCase(extension)
                || "wmv".equalsIgnoreCase(extension)
                || "rmvb".equalsIgnoreCase(extension)) {
            contentType = "video";
        } else if ("jpg".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension)
                || "png".equalsIgnoreCase(extension)
                || "bmp".equalsIgnoreCase(extension)) {
            contentType = "image";
            if ("jpg".equalsIgnoreCase(extension)) {
                extension = "jpeg";
            }
        } else {
            throw new UnsupportedFileException(extension);
        }

        return contentType + separator + extension;
    }

    /**
     * Integer division drops the milliseconds, parts equal to zero are left out, and each part
     * ends with a space. So 59000 gives "59s ", and anything under 1000 ms gives "".
     */
    public static String getDurationString(int miliseconds) {
        int totalSeconds = miliseconds / 1000;
        int hours = totalSeconds / 3600;
        int remainder = totalSeconds % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;

        String durationString = "";
        if (hours > 0) {
            durationString += twoDigitString(hours) + "h ";
        }
        if (minutes > 0) {
            durationString += twoDigitString(minutes) + "m ";
        }
        if (seconds > 0) {
            durationString += twoDigitString(seconds) + "s ";
        }
        return durationString;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 5 gives "05".
     */
    private static String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }
}

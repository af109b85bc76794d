/*
 * Static helpers that turn MediaStore cursor rows into photo and video resource objects, format
 * durations, normalise mime types and dump resources to the log. videoResourceFromFilePath finds
 * the video row for a path and passes it to videoResourceFromCursor, which runs a second query for
 * the video's thumbnail. The cursor helpers read columns by fixed index, so they depend on the
 * caller's projection order. They log failures and return null rather than throw, so every caller
 * must check for null.
 */
package com.garlavo.divxmobile2016.media.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.MediaQuery;
import com.garlavo.divxmobile2016.media.photo.PhotoResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.io.File;
import java.net.FileNameMap;
import java.util.Locale;

/**
 * Static helper methods for the media package
 *
 */
public final class Util {
    /**
     * Package.toString() gives "package " followed by the package name, so that whole string is
     * the log tag.
     */
    private final static String TAG = Util.class.getPackage().toString();

    private static FileNameMap sFileNameMap;

    /**
     * Reads the row at the cursor's current position: path at index 1, title 2, mime type 4,
     * thumbnail 6, bucket 7. Any exception, including one from the builder, is logged and null is
     * returned.
     */
    public static PhotoResource photoResourceFromCursor(final Cursor cursor){
        PhotoResource photoResource = null;

        try{
            String filePath = cursor.getString(1);
            photoResource = new PhotoResource.Builder()
                    .localUrl(filePath)
                    .publicUrl(com.garlavo.divxmobile2016.common.util.Util.generatePublicUrl(filePath))
                    .thumbUrl(cursor.getString(6))
                    .title(cursor.getString(2))
                    .mimeType(cursor.getString(4))
                    .bucketName(cursor.getString(7))
                    .build();

        } catch (Exception e) {
            Log.e("photoResourceFromCursor", e.getMessage());
        }

        return photoResource;
    }

    /**
     * Expects index 0 to hold the video's MediaStore id, 1 the file path, 2 the title and 5 the
     * mime type. The cursor is only read, and its position is left unchanged.
     */
    public static VideoResource videoResourceFromCursor(final ContentResolver cr, final Cursor cursor){
        String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};

        int cursorId = cursor.getInt(0);
        String filePath = cursor.getString(1);

        String[] args = new String[]{String.valueOf(cursorId)};
        // Looks up the thumbnail row whose VIDEO_ID matches this video, passing the id as a bound
        // argument. If no row matches, thumbPath stays null.
        Cursor videoThumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "= ?", args, null);

        String thumbPath = null;
        if (videoThumbCursor.moveToFirst()) {
            thumbPath = videoThumbCursor.getString(videoThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        }
        videoThumbCursor.close();

        VideoResource videoResource = null;
        try {
            videoResource = new VideoResource.Builder()
                    .localUrl(filePath)
                    .publicUrl(com.garlavo.divxmobile2016.common.util.Util.generatePublicUrl(filePath))
                    .title(cursor.getString(2))
                    .mimeType(cursor.getString(5))
                    .thumbUrl(thumbPath)
                    .build();
        } catch (Resources.NotFoundException e) {
            // When the builder throws Resources.NotFoundException, this asks the media scanner to
            // rescan the path, which the log treats as purging a stale entry. The method then
            // returns null.
            Log.w(TAG, "videoResourceFromCursor: file not found, purging entry from the MediaStore: " + e.getMessage());
            File file = new File(filePath);
            DivXMobileApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            Log.e("videoResourceFromCursor", "caught excpetion: " + e.getMessage());
        }

        return videoResource;
    }

    /**
     * Passes the path as a LIKE pattern, so any % or _ in it act as wildcards. Only the first
     * matching row is converted.
     */
    public static VideoResource videoResourceFromFilePath(final ContentResolver cr, String filePath) {
        Log.d(TAG, "videoResourceFromFilePath() called with: resolver = [" + cr + "], filePath = [" + filePath + "]");
        VideoResource videoResource = null;
        Cursor cursor = cr.query(
            MediaQuery.Videos.CONTENT_URI,
            MediaQuery.Videos.PROJECTION,
            MediaStore.Video.Media.DATA + " LIKE ?",
            new String[] { filePath },
            null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                videoResource = videoResourceFromCursor(cr, cursor);
                cursor.close();
            }
            cursor.close();
        }
        return videoResource;
    }

    /**
     * Drops the sub-second part and omits hours when there are none. For example 3,725,000 ms
     * gives "1:02:05" and 65,000 ms gives "1:05".
     */
    public static String formatTime (final long millisec) {
        int seconds = (int) (millisec / 1000);
        int hours = seconds / (60 * 60);
        seconds %= (60 * 60);
        int minutes = seconds / 60;
        seconds %= 60;

        String time;
        if (hours > 0) {
            time = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            time = String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
        return time;
    }

    /**
     * Hours wrap at 24, and the last field is tenths of a second printed with three digits. For
     * example 3,723,456 ms gives hours 1, minutes 2, seconds 3 and 456 / 100 = 4, so
     * "1:02:03.004".
     */
    public static String dmsDurationTimeFormat(long duration) {
        int hours = (int) ((duration / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((duration / (1000 * 60)) % 60);
        int seconds = (int) ((duration / 1000) % 60);
        int milliseconds = (int) ((duration % 1000) / 100);

        return String.format(Locale.US,"%d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
    }

    /**
     * Maps the mime types "quicktime" and "video/mov" (case-insensitive) to "video/mp4";
     * any other mime type is returned in lower case.
     */
    public static String applyMimeTypeHack(final String mimeType) {
        String[] movMimeTypes = {"quicktime", "video/mov"};
        if (mimeType != null) {
            String lowercaseMimeType = mimeType.toLowerCase();
            for (String movMimeType : movMimeTypes) {
                if(lowercaseMimeType.equals(movMimeType)) {
                    return "video/mp4";
                }
            }
            return lowercaseMimeType;
        }
        // A null mime type passes through as null.
        return null;
    }

    /**
     * Writes one debug log entry, listing every field on its own line.
     */
    public static void dumpMediaResource(MediaResource mediaResource) {
        if (mediaResource == null) {
            Log.d(TAG, "mediaResouce is (null): ");
        } else {
            Log.d("media.Util", "dumping mediaResource:" +
                "\n  title     : " + mediaResource.getTitle() +
                "\n  mime type : " + mediaResource.getMimeType() +
                "\n  local url : " + mediaResource.getLocalUrl() +
                "\n  public url: " + mediaResource.getPublicUrl() +
                "\n  thumb url : " + mediaResource.getThumbUrl() +
                "\n  duration  : " + mediaResource.getDuration() +
                "\n  size      : " + mediaResource.getSize() +
                "\n  raw       : " + mediaResource.getRawResource() + "\n");
        }
    }
}

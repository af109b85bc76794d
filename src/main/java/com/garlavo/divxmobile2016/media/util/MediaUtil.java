/*
 * Static helpers that build photo and video resources from MediaStore cursors, format durations,
 * normalize mime types and log a resource's fields. The cursor helpers read the cursor's current
 * row, so the caller positions it first. On failure they log and return null.
 */
package com.garlavo.divxmobile2016.media.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.io.File;
import java.net.FileNameMap;
import java.util.Locale;

public final class MediaUtil {

    /**
     * Package.toString prefixes the name, giving "package com.garlavo.divxmobile2016.media.util".
     */
    private static final String TAG = MediaUtil.class.getPackage().toString();

    private static FileNameMap sFileNameMap;

    /**
     * Reads only the current row; any exception while reading columns or building is logged and
     * null is returned.
     */
    public static PhotoResource photoResourceFromCursor(Cursor c) {
        PhotoResource resource = null;
        try {
            String fileName = c.getString(MediaQuery.Photos.COLUMN_INDEX_DATA);

            final PhotoResource.Builder builder = new PhotoResource.Builder()
                    .localUrl(fileName)
                    .publicUrl(Util.generatePublicUrl(fileName))
                    .thumbUrl(c.getString(MediaQuery.Photos.COLUMN_INDEX_THUMBNAIL_DATA))
                    .title(c.getString(MediaQuery.Photos.COLUMN_INDEX_DISPLAY_NAME))
                    .mimeType(c.getString(MediaQuery.Photos.COLUMN_INDEX_MIME_TYPE))
                    .bucketName(c.getString(MediaQuery.Photos.COLUMN_INDEX_BUCKET_DISPLAY_NAME));

            resource = builder.build();

        } catch (Exception e) {
            Log.e("photoResourceFromCursor", e.getMessage());
        }

        return resource;
    }

    public static VideoResource videoResourceFromCursor(ContentResolver cr, Cursor c) {

        String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID };

        // The video's id keys a second query for its thumbnail; the thumbnail path stays null when
        // no thumbnail row exists.
        int videoId = c.getInt(MediaQuery.Videos.COLUMN_INDEX_ID);
        String path = c.getString(MediaQuery.Videos.COLUMN_INDEX_DATA);

        String[] args = new String[]{String.valueOf(videoId)};

        Cursor thumbMetaData = cr.query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                MediaStore.Video.Thumbnails.VIDEO_ID + "= ?",
                args,
                null);

        String thumbPath = null;

        if (thumbMetaData != null && thumbMetaData.moveToFirst()) {
            thumbPath = thumbMetaData.getString(thumbMetaData.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        }

        // The thumbnail cursor is closed whether or not a row was found.
        if (thumbMetaData != null) {
            thumbMetaData.close();
        }

        VideoResource resource = null;
        try {

            final VideoResource.Builder builder = new VideoResource.Builder()
                    .localUrl(path)
                    .publicUrl(Util.generatePublicUrl(path))
                    .title(c.getString(MediaQuery.Videos.COLUMN_INDEX_TITLE))
                    .mimeType(c.getString(MediaQuery.Videos.COLUMN_INDEX_MIME_TYPE))
                    .thumbUrl(thumbPath);

            resource = builder.build();

        } catch (Resources.NotFoundException e) {
            //we might encounter this exception if a media file is deleted
            //but the content provider still has it in its metadata store

            Log.w(TAG, "videoResourceFromCursor: file not found, purging entry from the MediaStore: " + e.getMessage());

            // from SDK 24 on, a content uri from the FileProvider is needed
            File f = new File(path);
            Intent i;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The content uri's authority is the package name plus ".provider", so a
                // FileProvider must be declared under that authority.
                final Uri contentUri = FileProvider.getUriForFile(
                        DivXMobileApp.getContext(),
                        DivXMobileApp.getContext().getPackageName() + ".provider",
                        f
                );
                i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", contentUri);

            } else {
                i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(f));
            }

            DivXMobileApp.getContext().sendBroadcast(i);

        } catch (Exception e){

            Log.e("videoResourceFromCursor", "caught excpetion: " + e.getMessage());
        }

        return resource;
    }

    public static VideoResource videoResourceFromFilePath(ContentResolver cr, String path) {

        Log.d(TAG, "videoResourceFromFilePath() called with: resolver = ["
                + cr + "], filePath = [" + path + "]");

        // The path is used as the LIKE pattern, so any % or _ in it acts as a wildcard; only the
        // first matching row is used.
        Cursor c = cr.query(
                MediaQuery.Videos.CONTENT_URI,
                MediaQuery.Videos.PROJECTION,
                MediaStore.Video.Media.DATA + " LIKE ?",
                new String[] {path},
                null);

        VideoResource resource = null;

        if (c != null) {
            if (c.moveToFirst()) {
                resource = videoResourceFromCursor(cr, c);
                c.close();
            }
            c.close();
        }

        return resource;
    }

    /**
     * Whole seconds only; the hour part appears only when nonzero. Example: 3725000 ms gives 3725
     * s, so 1 h, 2 min, 5 s, shown as "1:02:05", while 65000 ms gives "1:05".
     */
    public static String formatTime(long ms) {
        int totalSeconds = (int) (ms / 1000);
        int hours = totalSeconds / 3600;
        totalSeconds = totalSeconds % 3600;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String formatted;

        if (hours > 0) {
            formatted = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatted = String.format(Locale.US, "%d:%02d", minutes, seconds);
        }

      return formatted;
    }

    /**
     * Hours wrap at 24, and dec holds tenths of a second, padded to three digits. Example: 3725450
     * ms gives hour 1, min 2, sec 5, dec 4, shown as "1:02:05.004".
     */
    public static String dmsDurationTimeFormat(long ms){
        int hour = (int) ((ms/(1000*60*60)) % 24);
        int min = (int) ((ms/(1000*60)) % 60);
        int sec = (int) ((ms/ 1000) % 60);
        int dec = (int) (ms % 1000) / 100;

        return String.format(Locale.US, "%d:%02d:%02d.%03d", hour, min, sec, dec);

    }

    /**
     * Lowercases the input and maps exactly "quicktime" or "video/mov" to "video/mp4"; other
     * values come back lowercased and null stays null. Example: "Video/MOV" gives "video/mp4", but
     * "video/quicktime" is returned unchanged.
     */
    public static String applyMimeTypeHack(final String mimeType) {

        String [] movMimeTypes = {
                "quicktime",
                "video/mov"
        };

        String result = null;

        if (mimeType != null) {

            String mime = mimeType.toLowerCase();
            for (String movMimeType : movMimeTypes) {
                if (mime.equals(movMimeType)) {
                    result = "video/mp4";
                    break;
                }
            }

            if (result == null) {
                result = mime;
            }
        }
        return result;
    }

    /**
     * Logs every field on one multi-line entry, or a single note when the resource is null.
     */
    public static void dumpMediaResource(MediaResource resource) {

        if (resource == null) {
            Log.d("media.util", "mediaResouce is null");
        }
        else {
            Log.d("media.Util", "dumping mediaResource:"
                    + "\n  title        : " + resource.getTitle()
                    + "\n  mime type    : " + resource.getMimeType()
                    + "\n  public url   : " + resource.getPublicUrl()
                    + "\n  local url    : " + resource.getLocalUrl()
                    + "\n  thumb url    : " + resource.getThumbUrl()
                    + "\n  duration     : " + resource.getDuration()
                    + "\n  size         : " + resource.getSize()
                    + "\n  date modified: " + resource.getDateModified()
                    + "\n  raw          : " + resource.getRawResource()
                    + "\n");
        }
    }
}

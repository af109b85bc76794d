/*
 * Deletes one media item, choosing video or image handling from its mime type. Video deletion also
 * removes the item's row from the app's media database and broadcasts a DELETE event. Both paths
 * then delete the MediaStore row whose DATA column equals the uri string, and if no row went, fall
 * back to deleting the file at the uri's path.
 */
package com.garlavo.divxmobile2016.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.io.File;

public final class DeleteMediaResource {

    /**
     * The two IllegalArgumentExceptions are thrown before the try block, so they reach the caller
     * unwrapped.
     */
    public static boolean delete(Context context, MediaResource mediaResource) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("invalid context");
        }

        if (mediaResource == null) {
            throw new IllegalArgumentException("invalid media resource");
        }

        final MediaResource mr = mediaResource;
        // Prefers the local url and falls back to the public one.
        final String uri =
                (mr.getLocalUrl() != null) ? mr.getLocalUrl() : mr.getPublicUrl();

        try {

            String mimeType = mr.getMimeType();

            // A null or unrecognised mime type returns false without deleting anything.
            if (mimeType != null) {

                // Video first
                if (mimeType.toLowerCase().contains("video/")) {
                    // The check is case-insensitive, so "VIDEO/MP4" and "video/mp4" both take this
                    // branch.
                    return deleteVideo(context, Uri.parse(uri));
                } else if (mimeType.toLowerCase().contains("image/")) {
                    return deleteImage(context, Uri.parse(uri));
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            // Any failure from the steps above is rethrown wrapped in a plain checked Exception.
            throw new Exception(e);
        }
    }

    public static boolean deleteVideo(Context context, Uri deleteUri) {
        // This runs whatever MediaStore later reports, so the app's row can go even if the file
        // stays.
        int rowsDeleted = MediaDbHelper.getInstance().deleteMediaItem(deleteUri.toString());
        // if something was deleted, notify listeners of the media database change
        if (rowsDeleted > 0) {
            LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.DELETE);
        }

        ContentResolver contentResolver = context.getContentResolver();
        int deletedRow = contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{deleteUri.toString()});
        if (deletedRow <= 0) {
            // try deleting the file off the system
            return deleteFromFileSystem(deleteUri);
        } else {
            // deleted from the system
            return true;
        }

    }

    public static boolean deleteImage(Context context, Uri deleteUri) {
        ContentResolver contentResolver = context.getContentResolver();
        int deletedRow = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{deleteUri.toString()});
        if (deletedRow == 0) {
            // try deleting the file off the system
            return deleteFromFileSystem(deleteUri);
        } else {
            // deleted from the system
            return true;
        }
    }

    public static boolean deleteFromFileSystem(Uri deleteUri) {
        File file = new File(deleteUri.getPath());
        // Returns false when the file is missing, without trying to delete it.
        return file.exists() && file.delete();

    }
}

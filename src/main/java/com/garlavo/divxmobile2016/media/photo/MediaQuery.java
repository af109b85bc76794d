/*
 * Holds the MediaStore query settings for images and videos on external storage: the content URI,
 * a newest-first sort on date added, the projected columns and the position of each column in that
 * projection. The index constants let a cursor from a query with the matching PROJECTION be read
 * by position, so adding, removing or reordering a projection entry means renumbering the
 * constants.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.net.Uri;
import android.provider.MediaStore;

public final class MediaQuery
{
    public interface Photos
    {
        Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC";

        /**
         * Each index is the column's position in PROJECTION below, e.g. COLUMN_INDEX_SIZE 3 is the
         * fourth entry, SIZE.
         */
        int COLUMN_INDEX_BUCKET_DISPLAY_NAME = 7;
        int COLUMN_INDEX_DATA = 1;
        int COLUMN_INDEX_DATE_ADDED = 5;
        int COLUMN_INDEX_DISPLAY_NAME = 2;
        int COLUMN_INDEX_MIME_TYPE = 4;
        int COLUMN_INDEX_SIZE = 3;
        int COLUMN_INDEX_THUMBNAIL_DATA = 6;
        int COLUMN_INDEX_THUMBNAIL_ID = 0;

        String[] PROJECTION = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };
    }

    public interface Videos
    {
        Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String SORT_ORDER = MediaStore.Video.Media.DATE_ADDED + " DESC";

        /**
         * Positions in the PROJECTION below; DURATION is the seventh entry, hence 6.
         */
        int COLUMN_INDEX_DATA = 1;
        int COLUMN_INDEX_DATE_ADDED = 4;
        int COLUMN_INDEX_DATE_TAKEN = 3;
        int COLUMN_INDEX_DURATION = 6;
        int COLUMN_INDEX_ID = 0;
        int COLUMN_INDEX_LATITUDE = 7;
        int COLUMN_INDEX_LONGITUDE = 8;
        int COLUMN_INDEX_MIME_TYPE = 5;
        int COLUMN_INDEX_SIZE = 9;
        int COLUMN_INDEX_TITLE = 2;

        String[] PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.SIZE
        };
    }
}

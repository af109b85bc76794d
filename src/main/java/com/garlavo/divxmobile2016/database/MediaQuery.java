/*
 * Gathers MediaStore query settings for external videos and images: each nested interface holds a
 * content URI, a projection, column index constants and ORDER BY strings. The index constants are
 * positions in that interface's projection array, so reordering a projection means changing its
 * constants too. Two static helpers pick one of the four sort strings from a reverse flag and a
 * by-date flag. In the image projection ImageColumns.DATA appears twice, at positions 1 and 6.
 */
package com.garlavo.divxmobile2016.database;

import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

public final class MediaQuery
{

  public enum ContentHint
  {
    VIDEO, PHOTO
  }

  public interface Videos
  {
    Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    // for sort
    String SORT_ORDER_NAME_ASCENDING = MediaStore.Video.Media.TITLE + " ASC";
    String SORT_ORDER_NAME_DESCENDING = MediaStore.Video.Media.TITLE + " DESC";
    String SORT_ORDER_DATE_ASCENDING = MediaStore.Video.Media.DATE_ADDED + " ASC";
    String SORT_ORDER_DATE_DESCENDING = MediaStore.Video.Media.DATE_ADDED + " DESC";

    /**
     * Order here fixes the COLUMN_INDEX values below, e.g. DURATION at position 6.
     */
    String[] PROJECTION = new String[]{
      VideoColumns._ID, VideoColumns.DATA, VideoColumns.TITLE,

      VideoColumns.DATE_TAKEN, VideoColumns.DATE_ADDED,

      VideoColumns.MIME_TYPE, VideoColumns.DURATION,

      VideoColumns.LATITUDE, VideoColumns.LONGITUDE,

      VideoColumns.SIZE};

    int COLUMN_INDEX_ID = 0;
    int COLUMN_INDEX_DATA = 1;
    int COLUMN_INDEX_TITLE = 2;
    int COLUMN_INDEX_DATE_TAKEN = 3;
    int COLUMN_INDEX_DATE_ADDED = 4;
    int COLUMN_INDEX_MIME_TYPE = 5;
    int COLUMN_INDEX_DURATION = 6;
    int COLUMN_INDEX_LATITUDE = 7;
    int COLUMN_INDEX_LONGITUDE = 8;
    int COLUMN_INDEX_SIZE = 9;
  }

  /**
   * Reverse selects descending; byDate selects date_added over title, e.g. (true, false) returns
   * "title DESC".
   */
  public static String getVideosOrderBy(boolean reverseSort, boolean byDate)
  {
    if (reverseSort)
    {
      if (byDate)
      {
        return MediaQuery.Videos.SORT_ORDER_DATE_DESCENDING;
      }
      return MediaQuery.Videos.SORT_ORDER_NAME_DESCENDING;
    }
    if (byDate)
    {
      return MediaQuery.Videos.SORT_ORDER_DATE_ASCENDING;
    }
    return MediaQuery.Videos.SORT_ORDER_NAME_ASCENDING;
  }

  public interface Photos
  {
    Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    // for sort
    String SORT_ORDER_NAME_ASCENDING = ImageColumns.TITLE + " ASC";
    String SORT_ORDER_NAME_DESCENDING = ImageColumns.TITLE + " DESC";
    String SORT_ORDER_DATE_ASCENDING = ImageColumns.DATE_ADDED + " ASC";
    String SORT_ORDER_DATE_DESCENDING = ImageColumns.DATE_ADDED + " DESC";

    String[] PROJECTION = new String[]{
      ImageColumns._ID, ImageColumns.DATA, ImageColumns.DISPLAY_NAME,

      ImageColumns.SIZE, ImageColumns.MIME_TYPE,

      ImageColumns.DATE_ADDED,

      ImageColumns.DATA,
      ImageColumns.BUCKET_DISPLAY_NAME};

    /**
     * Index 0 is the image row's _ID column.
     */
    int COLUMN_INDEX_THUMBNAIL_ID = 0;
    int COLUMN_INDEX_DATA = 1;
    int COLUMN_INDEX_DISPLAY_NAME = 2;
    int COLUMN_INDEX_SIZE = 3;
    int COLUMN_INDEX_MIME_TYPE = 4;
    int COLUMN_INDEX_DATE_ADDED = 5;
    /**
     * Position 6 holds ImageColumns.DATA again, so it yields the same path as COLUMN_INDEX_DATA.
     */
    int COLUMN_INDEX_THUMBNAIL_DATA = 6;
    int COLUMN_INDEX_BUCKET_DISPLAY_NAME = 7;
  }

  /**
   * Same choice as getVideosOrderBy using the image columns, e.g. (false, true) returns
   * "date_added ASC".
   */
  public static String getPhotosOrderBy(boolean reverseSort, boolean byDate)
  {
    if (reverseSort)
    {
      if (byDate)
      {
        return MediaQuery.Photos.SORT_ORDER_DATE_DESCENDING;
      }
      return MediaQuery.Photos.SORT_ORDER_NAME_DESCENDING;
    }
    {
      if (byDate)
      {
        return MediaQuery.Photos.SORT_ORDER_DATE_ASCENDING;
      }
      return MediaQuery.Photos.SORT_ORDER_NAME_ASCENDING;
    }
  }

}

package com.garlavo.divxmobile2016.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.database.MediaQuery;

import java.io.File;

/**
 * Convenience class to provide access to data columns of cursor object representing data for
 * items provided by Android's MediaStore.
 */
public class StockCursor extends MediaCursorWrapper {

    public StockCursor(Cursor c) {
        super(c);
    }

    /**
     * MediaStore items have no parent id here, so this always returns null.
     */
    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getItemType() {
        // Every row from this cursor is reported as a local file.
        return Media.ItemType.LOCAL_FILE.getName();
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getTitle() {
        // Title is column 2 for both types. Rows that are neither video nor photo have no title.
        if (isVideo()) {
            return getString(MediaQuery.Videos.COLUMN_INDEX_TITLE);
        } else if (isPhoto()) {
            return getString(MediaQuery.Photos.COLUMN_INDEX_DISPLAY_NAME);
        } else {
            return null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMimeType() {
        // Looked up by name because its position is not fixed. -1 means the column is absent, so
        // null is returned.
        final int mimeTypeColumnIndex = getColumnIndex("mime_type");
        return (mimeTypeColumnIndex != -1) ? getString(mimeTypeColumnIndex) : null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getPublicUrl() {
        if (isVideo()) {
            return getString(MediaQuery.Videos.COLUMN_INDEX_DATA);
        } else if (isPhoto()) {
            return getString(MediaQuery.Photos.COLUMN_INDEX_DATA);
        } else {
            return null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getLocalUrl() {
        String path = null;
        if (isVideo()) {
            path = getString(MediaQuery.Videos.COLUMN_INDEX_DATA);
        } else if (isPhoto()) {
            path = getString(MediaQuery.Photos.COLUMN_INDEX_DATA);
        }
        return path;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getThumbUrl(@NonNull ContentResolver contentResolver) {
        if (isVideo()) {
            return getThumbUrlForVideo(contentResolver);
        } else if (isPhoto()) {
            return getThumbUrlForPhoto();
        } else {
            return null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getSize() {
        if (isVideo()) {
            // Column positions differ between the video and photo projections. Size is column 9
            // for videos and 3 for photos.
            return getLong(MediaQuery.Videos.COLUMN_INDEX_SIZE);
        } else if (isPhoto()) {
            return getLong(MediaQuery.Photos.COLUMN_INDEX_SIZE);
        } else {
            return 0;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getDuration() {
        if (isVideo()) {
            return getString(MediaQuery.Videos.COLUMN_INDEX_DURATION);
        } else {
            return null;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getDateModified() {
        if (isVideo()) {
            // Date modified is column 4 for videos and 5 for photos.
            return getLong(MediaQuery.Videos.COLUMN_INDEX_DATE_ADDED);
        } else if (isPhoto()) {
            return getLong(MediaQuery.Photos.COLUMN_INDEX_DATE_ADDED);
        } else {
            return 0;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMetadata() {
        return null;
    }

    /**
     * Extracts video thumbnail URL from cursor data.
     *
     * @param contentResolver the ContentResolver to query for thumbnails.
     * @return the thumbnail URL of the video.
     */
    private String getThumbUrlForVideo(@NonNull ContentResolver contentResolver) {
        final String[] projection = {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID,
        };

        // Column 0 is taken as the video's MediaStore id. Thumbnail rows are matched against it on
        // VIDEO_ID.
        final int videoId = getInt(MediaQuery.Videos.COLUMN_INDEX_ID);
        final String[] selectionArgs = {String.valueOf(videoId)};
        final String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "= ?";

        String path = null;
        Cursor c = null;
        try {
            c = contentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, // Which database table to query
                    projection,                                       // Which columns to return
                    selection,                                        // Which columns to filter by and how
                    selectionArgs,                                    // Selection arguments
                    null);                                            // Sort order
            // Only the first matching thumbnail row is used.
            if (c != null && c.moveToFirst()) {
                final int columnIndex = c.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                path = c.getString(columnIndex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        String uriAsString;
        // A MediaStore thumbnail path is used only if the file is on disk. Otherwise the local
        // generator path is used.
        if (path != null && new File(path).exists()) {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null) {
                uriAsString = "file://" + path;
            } else {
                uriAsString = path;
            }
        } else {
            // we don't have a thumbnail for this video, so if we have a local file
            // we can ask the thumbnail manager to generate a thumbnail and provide
            // a pending URL which can be used immediately.
            File localFile = new File(getLocalUrl());

            // do a check here to see if a thumbnail exists just yet.
            // if not, create one
            if (!ThumbManager.thumbExists(localFile.getName())) {
                ThumbManager.getInstance().scanFile(
                        localFile.getParent(),
                        localFile.getName());
            }
            uriAsString = "file://" + ThumbManager.getThumbnailPathForMedia(localFile.getName());
        }
        return uriAsString;
    }

    /**
     * Extracts photo thumbnail URL from cursor data.
     *
     * @return the thumbnail URL of the photo.
     */
    private String getThumbUrlForPhoto() {
        // Column 6 of a photo row holds a thumbnail path. A null or empty value falls back to the
        // file's own path.
        String thumbnail =
                getString(MediaQuery.Photos.COLUMN_INDEX_THUMBNAIL_DATA);

        if (thumbnail == null || thumbnail.isEmpty()) {
            thumbnail = getLocalUrl();
        }

        if (thumbnail != null && !thumbnail.isEmpty()) {
            thumbnail = "file://" + thumbnail;
        } else {
            // Reached only when there is no local path. An http or https public URL is then used
            // as is; otherwise null is returned.
            if (getPublicUrl() != null) {
                Uri uri = Uri.parse(getPublicUrl());
                if (uri != null && uri.getScheme() != null &&
                        uri.getScheme().toLowerCase().startsWith("http")) {
                    thumbnail = getPublicUrl();
                }
            }
        }
        return thumbnail;
    }
}

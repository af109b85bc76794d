package com.garlavo.divxmobile2016.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.database.MediaContract;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;

import java.io.File;

/**
 * A wrapper for a database cursor that exposes provider-agnostic
 * interface for abstracting different cursor (SQL query) contents.
 */
public class MediaCursor extends MediaCursorWrapper {

    /** If an index of a field is set to this value, it should be ignored. */
    public static final int INDEX_NONE = -1;

    private String mLoaderType;
    /**
     * Until setExtras runs, every index is 0. Getters called before that would all read the first
     * column.
     */
    private int mIdIndex;
    private int mParentIdIndex;
    private int mTypeIndex;
    private int mTitleIndex;
    private int mMimeTypeIndex;
    private int mPublicUrlIndex;
    private int mLocalUrlIndex;
    private int mThumbUrlIndex;
    private int mSizeIndex;
    private int mDurationIndex;
    private int mDateIndex;
    private int mMetadataIndex;

    public MediaCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * setExtras must run before any getter. The indices are column positions in a SELECT * result,
     * so they are tied to each table's column order, and adding or reordering columns shifts them.
     * A missing loader type selects the non-DMS layout.
     */
    @Override
    public void setExtras(Bundle extras) {
        super.setExtras(extras);

        // get the loader type this object wraps
        mLoaderType = (String) getExtras().getSerializable("arg-loader-type");

        // setup special indices, such as ITEM_TYPE, which are present in DMS only
        if (isDmsLoader()) {
            // DMS-specific fields
            mParentIdIndex = MediaContract.DmsMediaItem.COLUMN_ID_PARENT_CONTAINER_ID;
            mIdIndex = MediaContract.DmsMediaItem.COLUMN_ID_CONTAINER_ID;
            mTypeIndex = MediaContract.DmsMediaItem.COLUMN_ID_TYPE;

            // common fields
            mTitleIndex = MediaContract.DmsMediaItem.COLUMN_ID_TITLE;
            mMimeTypeIndex = MediaContract.DmsMediaItem.COLUMN_ID_MIME_TYPE;
            mPublicUrlIndex = MediaContract.DmsMediaItem.COLUMN_ID_PUBLIC_URL;
            mLocalUrlIndex = INDEX_NONE; // DMS items have no local url
            mThumbUrlIndex = MediaContract.DmsMediaItem.COLUMN_ID_THUMB_URL;
            mSizeIndex = MediaContract.DmsMediaItem.COLUMN_ID_SIZE;
            mDurationIndex = MediaContract.DmsMediaItem.COLUMN_ID_DURATION;
            mDateIndex = MediaContract.DmsMediaItem.COLUMN_ID_DATE_MODIFIED;
            mMetadataIndex = MediaContract.DmsMediaItem.COLUMN_ID_METADATA;
        } else {
            // DMS-specific fields
            mParentIdIndex = INDEX_NONE;
            mIdIndex = INDEX_NONE;
            mTypeIndex = INDEX_NONE;

            // common fields
            mTitleIndex = MediaContract.MediaItem.COLUMN_ID_TITLE;
            mMimeTypeIndex = MediaContract.MediaItem.COLUMN_ID_MIME_TYPE;
            mPublicUrlIndex = MediaContract.MediaItem.COLUMN_ID_PUBLIC_URL;
            mLocalUrlIndex = MediaContract.MediaItem.COLUMN_ID_LOCAL_URL;
            mThumbUrlIndex = MediaContract.MediaItem.COLUMN_ID_THUMB_URL;
            mSizeIndex = MediaContract.MediaItem.COLUMN_ID_SIZE;
            mDurationIndex = MediaContract.MediaItem.COLUMN_ID_DURATION;
            mDateIndex = MediaContract.MediaItem.COLUMN_ID_DATE_MODIFIED;
            mMetadataIndex = INDEX_NONE;
        }
    }

    @Override
    public String getParentId() {
        return (mParentIdIndex != INDEX_NONE) ? getString(mParentIdIndex) : null;
    }

    @Override
    public String getId() {
        return (mIdIndex != INDEX_NONE) ? getString(mIdIndex) : null;
    }

    @Override
    public String getItemType() {
        return (mTypeIndex != INDEX_NONE) ? getString(mTypeIndex) : null;
    }

    private boolean isDmsLoader() {
        return MediaLoader.LoaderType.DMS.equals(mLoaderType);
    }

    /**
     * The title through date columns are set in both layouts, so these getters need no INDEX_NONE
     * guard.
     */
    @Override
    public String getTitle() {
        return getString(mTitleIndex);
    }

    @Override
    public String getMimeType() {
        return getString(mMimeTypeIndex);
    }

    @Override
    public String getPublicUrl() {
        String url = getString(mPublicUrlIndex);
        // The server prefix comes from the DMS that is current at call time, not when the cursor
        // was loaded. A null path or no current DMS gives null.
        if (isDmsLoader()) {
            // DMS public URLs are missing server address, so add it here
            Dms dms = DmsProvider.getInstance().getCurrentDms();
            url = (url != null && dms != null) ? (dms.getUrl() + url) : null;
        }
        return url;
    }

    @Override
    public String getLocalUrl() {
        return (mLocalUrlIndex != INDEX_NONE) ? getString(mLocalUrlIndex) : null;
    }

    @Override
    public String getThumbUrl(@NonNull ContentResolver resolver) {
        String thumbUrl = getString(mThumbUrlIndex);

        if (isDmsLoader()) {
            // DMS thumb URLs are missing server address, so prepend the current DMS address
            Dms dms = DmsProvider.getInstance().getCurrentDms();
            thumbUrl = (thumbUrl != null && dms != null) ? (dms.getUrl() + thumbUrl) : null;
        } else if (isVideo()) {
            // A non-DMS video row is expected to have a local url. A null one makes new File throw
            // below.
            if (thumbUrl != null && new File(thumbUrl).exists()) {
                // thumb exists, add the file scheme if it is missing
                Uri parsedUrl = Uri.parse(thumbUrl);
                if (parsedUrl.getScheme() == null) {
                    thumbUrl = "file://" + thumbUrl;
                }
            } else {
                // thumb doesn't exist yet, request its creation and
                // return the path it is expected at
                final File file = new File(getLocalUrl());
                if (!ThumbManager.thumbExists(file.getName())) {
                    ThumbManager.getInstance().scanFile(file.getParent(), file.getName());
                }
                // This path is returned even while the thumbnail may still be missing, so image
                // loading must tolerate a missing file on first display.
                thumbUrl = "file://" + ThumbManager.getThumbnailPathForMedia(file.getName());
            }
        } else if (isPhoto()) {
            // prefer local urls over remote for images
            thumbUrl = ((thumbUrl == null || thumbUrl.isEmpty()) ? getLocalUrl() : thumbUrl);
            if (thumbUrl != null && !thumbUrl.isEmpty()) {
                // provide file scheme for local files
                thumbUrl = "file://" + thumbUrl;
            } else {
                // try to resolve to public url
                final String pubUrl = getPublicUrl();
                if (pubUrl != null) {
                    final Uri uri = Uri.parse(pubUrl);
                    // This scheme test ignores case, unlike the one in
                    // Media.getUrlForMediaResource.
                    if (uri != null
                            && uri.getScheme() != null
                            && uri.getScheme().toLowerCase().startsWith("http")) {
                        thumbUrl = pubUrl;
                    }
                }
            }
        }
        return thumbUrl;
    }

    @Override
    public long getSize() {
        return getLong(mSizeIndex);
    }

    @Override
    public String getDuration() {
        return getString(mDurationIndex);
    }

    @Override
    public long getDateModified() {
        return getLong(mDateIndex);
    }

    @Override
    public String getMetadata() {
        return (mMetadataIndex != INDEX_NONE) ? getString(mMetadataIndex) : null;
    }
}

/*
 * Builds the cursor query for the device's videos through the support LoaderManager:
 * onCreateLoader returns a CursorLoader over MediaQuery.Videos, and the loaded cursor arrives in
 * onLoadFinished, which does nothing here.
 */
package com.garlavo.divxmobile2016.media.video.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.garlavo.divxmobile2016.media.photo.MediaQuery;

/**
 * Loads the device's videos outside the Downloads directory, newest first. Subclasses override
 * onLoadFinished to use the cursor: the home screen's video counter and MyVideosLoader.
 */
public class VideoLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context mContext;

    public VideoLoader(Context context) {
        mContext = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection drops every row whose file path contains the Downloads directory name
        // anywhere, so "/storage/emulated/0/Download/a.mp4" is excluded, and so is a path under
        // "MyDownloads"; date_added DESC puts the newest first.
        return new CursorLoader(mContext,
                MediaQuery.Videos.CONTENT_URI,
                MediaQuery.Videos.PROJECTION,
                MediaStore.Video.Media.DATA + " NOT LIKE ?",
                new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                "date_added DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    }

    /**
     * No cursor reference is kept, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}

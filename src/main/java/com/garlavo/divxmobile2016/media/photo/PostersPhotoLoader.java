/*
 * Loads the device's photos from a media content URI, newest first, and publishes them as poster
 * items on the shared Otto event bus. The LoaderManager drives the flow: onCreateLoader builds the
 * query, onLoadFinished turns each row into a PosterListItem in mPosters, and onLoaderReset
 * empties it. The finished list goes out in a PostersAvailableEvent. Because producePosters is an
 * Otto producer, a subscriber that registers later is handed the current list, but only while
 * register() is in effect.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.media.event.PostersAvailableEvent;
import com.garlavo.divxmobile2016.media.pager.PosterListItem;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.List;

public class PostersPhotoLoader implements LoaderManager.LoaderCallbacks<Cursor>{

    private final Context mContext;
    private final List<PosterListItem> mPosters;

    /**
     * Row count of the last non-empty load, or 0 after a reset; it is not updated when a load
     * returns an empty cursor.
     */
    private int mCount;

    public PostersPhotoLoader(Context context) {
        mContext = context;
        mPosters = new ArrayList<>();
    }

    public void register() {
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                mContext,
                MediaQuery.Photos.CONTENT_URI,
                MediaQuery.Photos.PROJECTION,
                null,
                null,
                "date_added DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the previous posters and count untouched.
        if(data != null){
            mPosters.clear();
            // The event is posted only when the cursor has at least one row; an empty cursor just
            // empties mPosters.
            if(data.moveToFirst()){
                do{
                    PhotoResource photoResource = MediaUtil.photoResourceFromCursor(data);
                    if(photoResource != null){
                        mPosters.add(new PosterListItem("file://" + photoResource.getThumbUrl(), photoResource.getTitle(), photoResource));
                    }
                }while (data.moveToNext());

                mCount = mPosters.size();
                // Posts the same event that the @Produce method hands to late subscribers, so both
                // carry the shared mPosters list.
                BusProvider.getInstance().post(producePosters());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCount = 0;
        mPosters.clear();
    }

    @Produce
    public PostersAvailableEvent producePosters() {
        return new PostersAvailableEvent(mPosters);
    }

    public int getCount(){
        return mCount;
    }

}

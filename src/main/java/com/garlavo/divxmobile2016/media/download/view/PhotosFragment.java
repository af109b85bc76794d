/*
 * Lists downloaded photos by loading MediaQuery.Photos rows whose DATA path contains the standard
 * downloads directory name, sorted by the fragment's reverse and date flags. The loader callbacks
 * hand each new cursor to mAdapter and then restore the saved item index, while a loader reset
 * empties it. Download and upload events from the Otto bus refresh only the matching row. The same
 * sort flags go into the carousel arguments, so the carousel indexes photos in the order this list
 * shows.
 */
package com.garlavo.divxmobile2016.media.download.view;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.download.FileDownloadEvent;
import com.garlavo.divxmobile2016.media.photo.view.RecyclerPhotosFragment;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends RecyclerPhotosFragment {
    private static final String TAG = PhotosFragment.class.getSimpleName();
    /**
     * Derived from the simple class name, so every instance uses the same loader id and the
     * LoaderManager reconnects to an existing loader.
     */
    private static final int PHOTOS_LOADER_ID = TAG.hashCode();

    @Override
    protected void registerEventBus() {
        // Otto delivers the @Subscribe events below only while this fragment is registered.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected boolean canStartMutiSelect() {
        // Multi-select is refused when there is no adapter or it has no rows.
        return (getAdapter() != null && getAdapter().getItemCount() > 0);
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions() {
        List<ActionSheetCommandListItem> actionItems = new ArrayList<>();
        // Delete is always offered; upload is added only while the fragment is attached to an
        // activity.
        actionItems.add(createMultiSelectDeleteCommand());
        // The activity is only available while the fragment is attached
        if (getActivity() != null && isAdded()) {
            // Records the activity on the application before the upload command is built.
            DivXMobileApp.getInstance().setCurrentActivity(getActivity());
            actionItems.add(createMultiSelectUploadCommand());
        }
        return actionItems;
    }

    @Override
    protected int getLoaderId() {
        return PHOTOS_LOADER_ID;
    }

    @Override
    protected String getClassTag() {
        return TAG;
    }

    @Override
    protected String getActionBarTitle() {
        // No title of its own.
        return null;
    }

    @Override
    protected String getScreenNameForTracking() {
        return "android-downloads-photos";
    }

    @Override
    protected String getTrackingCategoryForUI() {
        return "android-ui-downloads-photos";
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.menu_content_views;
    }

    @Override
    protected String getTagForPhotoResources() {
        return TAG;
    }

    @Override
    protected String getKeyForPhotoResources() {
        return "downloads-photo-resources";
    }

    @Override
    protected void transitionToPhotoCastCarousel(int selectedItemIndex) {
        // The selected index is only valid if the carousel sorts the same way, hence both sort
        // flags are passed along.
        Carousel.transitionToCarousel(getContext(), getActivity().getSupportFragmentManager(),
                                      Carousel.createDownloadsPhotosCastArgs(selectedItemIndex, getReverseSort(), getSortByDate()));
    }

    @Override
    protected void transitionToPhotoViewCarousel(int selectedItemIndex) {
        Carousel.transitionToCarousel(getContext(), getActivity().getSupportFragmentManager(),
                                      Carousel.createDownloadsPhotosViewArgs(selectedItemIndex, getReverseSort(), getSortByDate()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == getLoaderId()) {
            // The order clause is built from the current sort flags, so a sort change needs a
            // loader restart to take effect.
            String orderBy = MediaQuery.getPhotosOrderBy(getReverseSort(), getSortByDate());
            return new CursorLoader(DivXMobileApp.getContext(),
                                    MediaQuery.Photos.CONTENT_URI,
                                    MediaQuery.Photos.PROJECTION,
                                    MediaStore.MediaColumns.DATA + " like?",
                                    new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                                    orderBy);
        }
        // Any id but this fragment's own is rejected.
        throw new UnsupportedOperationException("unknown loader id [" + id + "]");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == getLoaderId()) {
            // The index is restored after the swap so it refers to rows in the new cursor.
            mAdapter.swapCursor(cursor);
            updateSavedItemIndex();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == getLoaderId()) {
            // The loader's cursor is about to be closed, so the adapter drops it and shows no
            // rows.
            mAdapter.changeCursor(null);
        }
    }

    @Subscribe
    public void fileDownloadEvent(FileDownloadEvent event) {
        if (event != null) {
            // Downloads and uploads both refresh only the row whose name matches the event's local
            // URI.
            mAdapter.updateItemByLocalUrl(event.getLocalUri());
        }
    }

    @Subscribe
    public void fileUploadEvent(FileUploadEvent event) {
        if (event != null) {
            mAdapter.updateItemByLocalUrl(event.getLocalUri());
        }
    }
}

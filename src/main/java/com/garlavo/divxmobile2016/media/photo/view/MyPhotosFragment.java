/*
 * Lists the device's photos through a CursorLoader over MediaQuery's photo content, leaving out
 * any photo whose path contains the Downloads folder name. It supplies the My Photos specifics
 * (title, tracking names, carousel arguments, multi-select actions) to the shared
 * RecyclerPhotosFragment. The inherited reverse and by-date flags set the sort order both for the
 * query and for the carousel that opens from a photo. It subscribes to the event bus so that
 * upload events refresh the matching list item.
 */
package com.garlavo.divxmobile2016.media.photo.view;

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
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MyPhotosFragment extends RecyclerPhotosFragment
{
    // Constants
    private static final String TAG = MyPhotosFragment.class.getSimpleName();
    /**
     * Derived from the tag string, so the loader ID is the same on every run; each loader callback
     * checks against it.
     */
    private static final int PHOTOS_LOADER_ID = TAG.hashCode();

    @Override
    public void onResume()
    {
        super.onResume();

        // New Photo Notification
        AppPrefs.clearNewPhotoCount();
    }

    @Override
    protected void registerEventBus()
    {
        // This registration is what lets fileUploadEvent receive FileUploadEvent posts.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterEventBus()
    {
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected boolean canStartMutiSelect()
    {
        // Multi-select is refused when the adapter is missing or has no items, since there would
        // be nothing to select.
        if (getAdapter() == null || getAdapter().getItemCount() <= 0)
            return false;

        return true;
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions()
    {
        List<ActionSheetCommandListItem> commands = new ArrayList<>();
        commands.add(createMultiSelectDeleteCommand());
        // Delete is always offered. Upload is added only while the fragment is attached to an
        // activity, and that activity is stored on the app object before the upload command is
        // built.
        if (getActivity() != null && isAdded()) {
            DivXMobileApp.getInstance().setCurrentActivity(getActivity());
            commands.add(createMultiSelectUploadCommand());
        }
        return commands;
    }

    @Override
    protected int getLoaderId()
    {
        return PHOTOS_LOADER_ID;
    }

    @Override
    protected String getClassTag()
    {
        return TAG;
    }

    @Override
    protected String getActionBarTitle()
    {
        return getActivity().getString(R.string.title_my_photos);
    }

    @Override
    protected String getScreenNameForTracking()
    {
        return "android-myphotos";
    }

    @Override
    protected String getTrackingCategoryForUI()
    {
        return "android-ui-myphotos";
    }

    @Override
    protected int getMenuLayoutResourceId()
    {
        return R.menu.menu_content_views;
    }

    @Override
    protected String getTagForPhotoResources()
    {
        return TAG;
    }

    @Override
    protected String getKeyForPhotoResources()
    {
        return "myphotos-photo-resources";
    }

    @Override
    protected void transitionToPhotoCastCarousel(int selectedItemIndex)
    {
        Carousel.transitionToCarousel(
                getContext(),
                getActivity().getSupportFragmentManager(),
                Carousel.createMyPhotosCastArgs(selectedItemIndex, getReverseSort(), getSortByDate()));
    }

    @Override
    protected void transitionToPhotoViewCarousel(int selectedItemIndex)
    {
        Carousel.transitionToCarousel(
                getContext(),
                getActivity().getSupportFragmentManager(),
                Carousel.createMyPhotosViewArgs(selectedItemIndex, getReverseSort(), getSortByDate()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
       // Only this fragment's loader ID is served; any other ID throws.
       if (id != getLoaderId()) {
            throw new UnsupportedOperationException("unknown loader id [" + id + "]");
        }

        // The selection that follows binds the pattern "%Download%", which matches anywhere in the
        // path, so a photo at /sdcard/DCIM/MyDownloads/a.jpg is excluded as well.
        String orderBy = MediaQuery.getPhotosOrderBy(getReverseSort(), getSortByDate());

        // exclude all items under Download folder
        return new CursorLoader(
                DivXMobileApp.getContext(),
                MediaQuery.Photos.CONTENT_URI,
                MediaQuery.Photos.PROJECTION,
                MediaStore.MediaColumns.DATA + " NOT LIKE ?",
                new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == getLoaderId())
        {
            // The new cursor is in place before updateSavedItemIndex runs, so the saved position
            // is resolved against the fresh data.
            mAdapter.swapCursor(data);
            updateSavedItemIndex();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (loader.getId() == getLoaderId()) {
            // Passing null makes the adapter let go of the cursor the loader is about to
            // invalidate.
            mAdapter.changeCursor(null);
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void fileUploadEvent(final FileUploadEvent event)
    {
        // A null event is ignored; otherwise the item whose local URI matches the upload is
        // refreshed.
        if (event != null) {
            mAdapter.updateItemByLocalUrl(event.getLocalUri());
        }
    }
}

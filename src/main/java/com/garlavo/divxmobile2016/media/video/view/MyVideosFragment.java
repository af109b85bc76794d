/*
 * Lists the device's videos from the media store in a recycler and opens an action sheet of play,
 * cast, upload and delete commands for a tapped item. A CursorLoader queries the store in an order
 * built from the sort settings. The loader starts half a second after each resume, is destroyed on
 * pause, and is rebuilt whenever the sort changes; its cursor goes to the adapter. Taps read the
 * VideoResource stored as the thumbnail view's tag. Upload progress arrives as bus events that
 * refresh the matching row, and finished upload states are cleared when an item is tapped or
 * long-pressed.
 */
package com.garlavo.divxmobile2016.media.video.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.common.util.PublisherAd;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.RecyclerFragment;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.util.MediaInfoDialog;
import com.garlavo.divxmobile2016.media.util.UploadPicker;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.upload.CancelActionDialog;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This fragment lists the videos on this device, except those in the Downloads folder,
 * and offers play, cast, upload and delete actions for each of them.
 */
public class MyVideosFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MyVideosFragment.class.getSimpleName();
    private static final String PREF_SAVED_ITEM_INDEX = TAG + "-savedItemIndex";
    /**
     * The loader id is the hash of the class's simple name, so it stays the same for every
     * instance; onCreateLoader and the load callbacks compare against it to ignore other loaders.
     */
    private final static int VIDEO_LOADER = TAG.hashCode();

    private MyVideosAdapter mAdapter;
    /**
     * Adapter position of the last tapped item, set in onItemClick and later passed to the
     * carousel by the cast command so casting starts from that video.
     */
    private int mSelectedItemIndex;
    /**
     * Built in onCreate from the four command fields below; the same list is given to every action
     * sheet this fragment opens.
     */
    private List<ActionSheetCommandListItem> mActionSheetCommands;

    private PublisherAd mPublisherAd;
    private ActionSheet mBottomSheet;


    @Override
    public void dismissActionSheet() {
        // The sheet is created only on a valid item tap, so it may still be null here.
        if (null != mBottomSheet && mBottomSheet.isShowing()) {
            mBottomSheet.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyVideosAdapter(getContext(), this);
        mActionSheetCommands = new ArrayList<>();
        // The command fields are instance initializers, so they already exist when onCreate runs;
        // the order added here is the order the sheet shows them.
        mActionSheetCommands.add(mPlayOnPhoneCommand);
        mActionSheetCommands.add(mCastCommand);
        mActionSheetCommands.add(mUploadCommand);
        mActionSheetCommands.add(mDeleteCommand);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myvideos, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.myvideos_recycler_view);
        setRecyclerView(recyclerView);
        TextView emptyMessage = (TextView) rootView.findViewById(R.id.myvideos_empty_textview);
        setEmptyMessage(emptyMessage);
        // Called right after the empty-message view is set, so the message matches whatever the
        // adapter holds before any load.
        updateEmptyMessageVisibility();
        FrameLayout adContainer = (FrameLayout) rootView.findViewById(R.id.publisher_ad_container);
        // Only layouts that declare the ad container get an ad; the null checks on mPublisherAd in
        // the lifecycle methods rely on this.
        if (adContainer != null) {
            mPublisherAd = new PublisherAd();
            mPublisherAd.injectAd(getContext(), adContainer);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrefs.clearNewVideoCount();
        // Sort flags are pushed to the adapter before the loader starts, so the first load and the
        // adapter agree on the order.
        mAdapter.setReverseSort(getReverseSort());
        mAdapter.setSortByDate(getSortByDate());
        // Starts the loader after a 500 ms delay rather than at once. By then the fragment may
        // have been detached, and calling getLoaderManager on a detached fragment would fail,
        // hence the isAdded check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getLoaderManager().initLoader(getLoaderId(), null, MyVideosFragment.this);
                }
            }
        }, 500);

        if (null != mPublisherAd)
            mPublisherAd.resume();
    }

    @Override
    public void onPause() {
        // The loader is destroyed on every pause, so each resume runs a fresh query and picks up
        // videos added or deleted while away.
        getLoaderManager().destroyLoader(getLoaderId());
        if (null != mPublisherAd)
            mPublisherAd.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mPublisherAd)
            mPublisherAd.destroy();
    }

    @Override
    protected String getClassTag() {
        return TAG;
    }

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.title_my_videos);
    }

    @Override
    protected String getScreenNameForTracking() {
        return "android-myvideos";
    }

    @Override
    protected String getTrackingCategoryForUI() {
        return "android-ui-myvideos";
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.menu_content_views;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void registerEventBus() {
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getInstance().unregister(this);
    }

    private void sort() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Resets the saved scroll position to 0 and writes it synchronously with commit, so the
        // reload below doesn't restore a position from the old order.
        SharedPreferences.Editor editor = prefs.edit().putInt(getSavedItemIndexPreferenceKey(), 0);
        editor.commit();
        // Destroying before initLoader forces onCreateLoader to run again with the new order;
        // initLoader alone would reuse an existing loader unchanged.
        getLoaderManager().destroyLoader(getLoaderId());
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    protected void sortByName(boolean reverseSort) {
        // Only the by-date flag is set here; the reverseSort argument isn't used, and
        // onCreateLoader reads the reverse setting through getReverseSort.
        mAdapter.setSortByDate(false);
        sort();
    }

    @Override
    protected void sortByDate(boolean reverseSort) {
        mAdapter.setSortByDate(true);
        sort();
    }

    @Override
    protected boolean canStartMutiSelect() {
        return null != getAdapter() && getAdapter().getItemCount() > 0;
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions() {
        //delete
        List<ActionSheetCommandListItem> actionItems = new ArrayList<>();
        // Delete is always offered. Upload is added only while the fragment is attached to an
        // activity, after that activity is registered with the app so the upload flow can use it.
        actionItems.add(createMultiSelectDeleteCommand());

        if (null != getActivity() && isAdded()) {
            DivXMobileApp.getInstance().setCurrentActivity(getActivity());
            actionItems.add(createMultiSelectUploadCommand());
        }

        return actionItems;
    }

    @Override
    protected int getLoaderId() {
        return VIDEO_LOADER;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Recorded before the tag check, so it changes even when the tapped view turns out to hold
        // no video.
        mSelectedItemIndex = position;

        View v = view.findViewById(R.id.video_thumbnail_imageview);
        if (null != v && v.getTag() instanceof VideoResource) {
            final VideoResource item = (VideoResource) v.getTag();
            // The local path's hash is the key the app uses to track each file's upload status;
            // the same key is passed to the cancel dialog and to clearItemStatus.
            int trackingTag = item.getLocalUrl().hashCode();
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            // An item still uploading shows a cancel dialog and returns early, so no action sheet
            // opens for it.
            if (status == Media.FileStatus.UPLOADING) {
                //show cancel dialog
                CancelActionDialog dialog = new CancelActionDialog.Builder(getActivity())
                        .filePath(item.getLocalUrl())
                        .trackingTag(trackingTag)
                        .create(Media.FileStatus.UPLOADING);
                dialog.show();
                return;
            } else {
                if (status != Media.FileStatus.UPLOADING) {
                    clearItemStatus(item.getLocalUrl().hashCode());
                }
            }
            // A new sheet is built on each tap. The listener captures this tap's item, so the
            // chosen command always runs on the video that was tapped.
            mBottomSheet = new ActionSheet(getActivity());
            mBottomSheet.addItems(mActionSheetCommands);
            mBottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                @Override
                public void onItemClicked(ListItem listItem) {
                    ActionSheetCommandListItem action = (ActionSheetCommandListItem) listItem;
                    if(action.getCommand() != null)
                        action.getCommand().execute(item);
                }
            });
            mBottomSheet.show();
        } else {
            // Shown when the thumbnail is missing or its tag is not a VideoResource.
            Toast.makeText(getActivity(), "Invalid media item", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemLongPress(View view, int position) {
        View v = view.findViewById(R.id.video_thumbnail_imageview);
        if (null != v && v.getTag() instanceof VideoResource) {
            final VideoResource item = (VideoResource) v.getTag();
            new MediaInfoDialog(getActivity())
                    .showMediaInfo(item);
            // After the info dialog opens, any finished upload state for this file is cleared,
            // just as a normal tap does.
            clearItemStatus(item.getLocalUrl().hashCode());
        }
    }

    /**
     * Called by the Otto bus while this fragment is registered through registerEventBus; it
     * refreshes only the row whose local URL matches the event.
     */
    @Subscribe
    public void fileUploadEvent(FileUploadEvent event) {
        if (null != event) {
            mAdapter.updateItemByLocalUrl(event.getLocalUri());
        }
    }

    /**
     * Sends a tracking beacon labelled with the file name and valued with the duration, then hands
     * the single file to UploadPicker, but only while attached.
     */
    private void uploadFile(MediaResource target) {
        // record beacon
        String filename = Media.getFilename(target);
        long duration = Media.getDuration(target);
        new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-ui-myvideos")
                .setAction("android-ui-upload")
                .setLabel(filename)
                .setValue(duration)
                .build()
                .send();

        if (null != getActivity() && isAdded()) {
            DivXMobileApp.getInstance().setCurrentActivity(getActivity());
            // Wraps the target in a new ArrayList, since the picker takes a list of resources.
            new UploadPicker(getActivity()).upload(new ArrayList<MediaResource>(Collections.singletonList(target)));
        }
    }

    /**
     * Plays the video on this phone.
     */
    private ActionSheetCommandListItem mPlayOnPhoneCommand = new ActionSheetCommandListItem(R.mipmap.ic_play_circle_outline_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_play_on_phone),
            new Command<VideoResource>() {
                @Override
                public boolean execute(VideoResource target) {
                    // record beacon
                    String filename = Media.getFilename(target);
                    long duration = Media.getDuration(target);
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-myvideos")
                            .setAction("android-ui-play-local")
                            .setLabel(filename)
                            .setValue(duration)
                            .build()
                            .send();

                    // Playback is handed to LocalPlaybackCommand with the current activity, which
                    // is looked up when the command runs, not when the field is built.
                    new LocalPlaybackCommand(MyVideosFragment.this.getActivity()).execute(target);
                    return true;
                }
            });

    /**
     * Clears a status only once it is final. For example, a status of COMPLETE, ERROR or CANCELED
     * is removed, while UPLOADING is kept, so an upload in progress stays tracked.
     */
    private void clearItemStatus(int trackingTag) {
        int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);

        // only finished states are cleared
        if (status == Media.FileStatus.COMPLETE ||
                status == Media.FileStatus.ERROR ||
                status == Media.FileStatus.CANCELED) {
            DivXMobileApp.getInstance().clearFileStatus(trackingTag);
        }
    }

    /**
     * A command used for jump to the Carousel.
     */
    private ActionSheetCommandListItem mCastCommand = new ActionSheetCommandListItem(R.mipmap.ic_cast_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_cast),
            new Command<VideoResource>() {
                @Override
                public boolean execute(VideoResource target) {
                    // Casting needs Wi-Fi. Without it, an alert event goes to the bus instead and
                    // no beacon is sent.
                    if (!Connectivity.isConnectedWifi(getActivity())) {
                        EventBus.getInstance()
                                .post(new AlertDialogEvent(
                                        -1,
                                        getString(R.string.dialog_title_cast_devices_not_found),
                                        getString(R.string.dialog_message_no_wifi_no_device)));
                    } else {
                        // record beacon
                        String filename = Media.getFilename(target);
                        long duration = Media.getDuration(target);
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-myvideos")
                                .setAction("android-ui-cast")
                                .setLabel(filename)
                                .setValue(duration)
                                .build()
                                .send();

                        // The carousel gets the tapped position and the current sort flags, so it
                        // can list the videos in the same order as this screen and start from the
                        // chosen one.
                        Carousel.transitionToCarousel(
                                getContext(),
                                getActivity().getSupportFragmentManager(),
                                Carousel.createMyVideosCastArgs(mSelectedItemIndex, getReverseSort(), getSortByDate()));
                    }
                    return true;
                }
            });

    private ActionSheetCommandListItem mUploadCommand = new ActionSheetCommandListItem(R.mipmap.ic_cloud_upload_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_upload),
            new Command<VideoResource>() {
                @Override
                public boolean execute(VideoResource target) {
                    final MediaResource mediaToUpload = target;
                    // Same Wi-Fi check as casting. With no Wi-Fi, the same alert is posted and no
                    // confirmation dialog appears.
                    if (!Connectivity.isConnectedWifi(getActivity())) {
                        EventBus.getInstance()
                                .post(new AlertDialogEvent(
                                        -1,
                                        getString(R.string.dialog_title_cast_devices_not_found),
                                        getString(R.string.dialog_message_no_wifi_no_device)));
                    } else {
                        // The upload starts only from the positive button. Cancel, back, or
                        // tapping outside the dialog just closes it.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_confirm_upload)
                                .setMessage(getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_upload) + "\n" + target.getTitle() + "?")
                                .setIcon(R.drawable.stat_sys_upload)
                                .setNegativeButton(R.string.button_cancel, null)
                                .setPositiveButton(R.string.button_upload, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The snackbar is posted before uploadFile, so the message
                                        // appears even if the fragment has since detached and
                                        // uploadFile skips the picker.
                                        EventBus.getInstance()
                                                .post(new SnackbarEvent(getString(R.string.message_prefix_uploading)
                                                        + " " + mediaToUpload.getTitle() + "..."));
                                        uploadFile(mediaToUpload);
                                    }
                                }).setCancelable(true)
                                .create();
                        dialog.show();
                    }
                    return true;
                }
            });

    private ActionSheetCommandListItem mDeleteCommand = new ActionSheetCommandListItem(R.mipmap.ic_delete_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_delete),
            new Command<VideoResource>() {
                @Override
                public boolean execute(VideoResource target) {
                    // record beacon
                    String filename = Media.getFilename(target);
                    long duration = Media.getDuration(target);
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-myvideos")
                            .setAction("android-ui-delete")
                            .setLabel(filename)
                            .setValue(duration)
                            .build()
                            .send();

                    // The beacon is sent before the delete command runs, so it is recorded
                    // whatever the command then does.
                    new DeleteMediaResourceCommand(getActivity(), null).execute(target);
                    return true;
                }
            });

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // This fragment owns only one loader id; any other id is rejected instead of silently
        // returning a loader with the wrong query.
        if (id != getLoaderId()) {
            throw new UnsupportedOperationException("unknown loader id [" + id + "]");
        }
        // The sort order is read at creation time, which is why sort() rebuilds the loader to
        // apply a new order.
        String orderBy = MediaQuery.getVideosOrderBy(getReverseSort(), getSortByDate());
        return new CursorLoader(getContext(),
                MediaQuery.Videos.CONTENT_URI,
                MediaQuery.Videos.PROJECTION,
                "_data NOT LIKE ?",
                new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                orderBy);
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (loader.getId() == getLoaderId()) {
            // The new cursor goes to the adapter before updateSavedItemIndex runs, so any saved
            // position is applied against the freshly loaded rows.
            mAdapter.swapCursor(cursor);
            updateSavedItemIndex();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == getLoaderId()) {
            // After a reset the loader's cursor must no longer be used, so the adapter is given
            // null and shows nothing until the next load.
            mAdapter.changeCursor(null);
        }
    }
}

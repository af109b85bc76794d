/*
 * Lists photos in a RecyclerView and lets the user act on one through an action sheet or a
 * long-press info dialog. Tapping an item records its position and builds an action sheet of four
 * commands: view on phone, cast, upload and delete. Each command runs against the PhotoResource
 * stored as the tapped thumbnail's tag. Changing the sort order resets the saved item index
 * preference and restarts the loader so the data is queried again. Subclasses supply the
 * loader-related keys and the two carousel transitions. An optional publisher ad follows the
 * fragment's resume, pause and destroy calls.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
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
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.RecyclerFragment;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.util.MediaInfoDialog;
import com.garlavo.divxmobile2016.media.util.UploadPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passed as the LoaderCallbacks to initLoader in both onResume and sort, so loader results come
 * back to this fragment.
 */
public abstract class RecyclerPhotosFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // List View
    protected RecyclerPhotosAdapter mAdapter;
    /**
     * Set on every item click. The view and cast commands pass this position to the carousel
     * transitions instead of reading anything from the PhotoResource, so a command must run after
     * the click that set it.
     */
    private int mSelectedItemIndex;

    // Action Sheet
    private List<ActionSheetCommandListItem> mActionSheetCommands;
    /**
     * A new sheet is built on every tap; only the latest one is kept here, which is the one
     * dismissActionSheet can close.
     */
    private ActionSheet mBottomSheet;

    /**
     * Stays null when the inflated layout has no ad container, which is why each lifecycle hook
     * checks it before use.
     */
    private PublisherAd mPublisherAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created in onCreate, which runs once per fragment instance, so the adapter and its sort
        // flags survive view recreation in onCreateView.
        mAdapter = new RecyclerPhotosAdapter(getContext(), this);

        // Set up actions on bottom sheet
        mActionSheetCommands = new ArrayList<>();
        // The command fields are initialised during construction, before onCreate runs, so they
        // are already non-null here. The list order is the order handed to the sheet in
        // onItemClick.
        mActionSheetCommands.add(mViewOnPhoneCommand);
        mActionSheetCommands.add(mCastCommand);
        mActionSheetCommands.add(mUploadCommand);
        mActionSheetCommands.add(mDeleteCommand);
    }

    protected abstract String getTagForPhotoResources();

    protected abstract String getKeyForPhotoResources();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.myphotos_recycler_view);
        setRecyclerView(recyclerView);

        TextView emptyMessage = (TextView) rootView.findViewById(R.id.myphotos_empty_textview);
        setEmptyMessage(emptyMessage);

        // Called only after both the recycler view and the empty-message view have been registered
        // with the base class.
        updateEmptyMessageVisibility();

        FrameLayout adContainer = (FrameLayout) rootView.findViewById(R.id.publisher_ad_container);

        // findViewById returns null when the layout lacks this container, and in that case no ad
        // is created.
        if (adContainer != null) {
            mPublisherAd = new PublisherAd();
            mPublisherAd.injectAd(getContext(), adContainer);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // The sort flags are re-read on every resume, so a preference changed while the
            // fragment was paused takes effect before the loader delivers data.
            mAdapter.setReverseSort(getReverseSort());
            mAdapter.setSortByDate(getSortByDate());
        }
        // A loader id of -1 means no loader is started. initLoader reuses an existing loader with
        // the same id instead of creating a new one.
        if (getLoaderId() != -1)
            getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);

        if (mPublisherAd != null) {
            mPublisherAd.resume();
        }
    }

    @Override
    public void onPause() {
        if (mPublisherAd != null) {
            mPublisherAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPublisherAd != null) {
            mPublisherAd.destroy();
        }
    }

    // Sorting methods
    private void sort() {
        // commit writes synchronously, so the saved index is 0 before the loader is restarted.
        // Destroying the loader first is required because initLoader alone would hand back the
        // existing loader and its old cursor.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit().putInt(getSavedItemIndexPreferenceKey(), 0);
        editor.commit();
        getActivity().getSupportLoaderManager().destroyLoader(getLoaderId());
        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    protected void sortByName(boolean reverseSort) {
        // Only the adapter's date flag is changed before the reload.
        mAdapter.setSortByDate(false);
        sort();
    }

    @Override
    protected void sortByDate(boolean reverseSort) {
        mAdapter.setSortByDate(true);
        sort();
    }

    private void clearItemStatus(int trackingTag) {

        // File status is keyed by the hash of the local URL. Only finished states, COMPLETE or
        // ERROR, are cleared, so an item still in progress keeps its status.
        int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
        if (status == Media.FileStatus.COMPLETE || status == Media.FileStatus.ERROR) {
            DivXMobileApp.getInstance().clearFileStatus(trackingTag);
        }
    }

    protected abstract void transitionToPhotoViewCarousel(int index);

    protected abstract void transitionToPhotoCastCarousel(int index);

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onItemClick(View view, int position) {
        mSelectedItemIndex = position;
        final View v = view.findViewById(R.id.photo_thumbnail_imageview);
        // Everything after this point relies on the thumbnail's tag holding a PhotoResource. Any
        // other tag, or a missing view, falls to the snackbar.
        if (v != null && v.getTag() instanceof PhotoResource) {
            final PhotoResource item = (PhotoResource) v.getTag();

            clearItemStatus(item.getLocalUrl().hashCode());

            mBottomSheet = new ActionSheet(getActivity());
            mBottomSheet.addItems(mActionSheetCommands);
            mBottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onItemClicked(ListItem listItem) {
                    // The selected PhotoResource is captured as a final local, so the sheet's
                    // commands act on the item that was tapped.
                    ActionSheetCommandListItem action = (ActionSheetCommandListItem) listItem;
                    if (action.getCommand() != null) {
                        action.getCommand().execute(item);
                    }
                }
            });
            mBottomSheet.show();
        } else {
            EventBus.getInstance().post(new SnackbarEvent("Operation failed, please try again."));
        }
    }

    @Override
    public void dismissActionSheet() {
        // Checking isShowing avoids dismissing a sheet that is already gone. The null check covers
        // the case before the first tap.
        if (mBottomSheet != null && mBottomSheet.isShowing()) {
            mBottomSheet.dismiss();
        }
    }

    @Override
    public void onItemLongPress(View view, int position) {
        final View v = view.findViewById(R.id.photo_thumbnail_imageview);
        if (v != null) {
            if (v.getTag() instanceof PhotoResource) {
                final PhotoResource item = (PhotoResource) v.getTag();
                // The info dialog is shown first, and then any finished upload status for this
                // item is cleared, as on a normal tap.
                new MediaInfoDialog(getActivity()).showMediaInfo(item);
                clearItemStatus(item.getLocalUrl().hashCode());
            }
        }
    }

    // Upload functionality
    private void uploadFile(final MediaResource target, final UploadPicker uploadPicker) {

        // Tracking uses the fixed category "android-ui-myphotos" and the file size as its value.
        String filename = Media.getFilename(target);
        new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-ui-myphotos")
                .setAction("android-ui-upload")
                .setLabel(filename)
                .setValue(target.getSize())
                .build().send();
        // Wraps the single target in an ArrayList, giving a mutable one-element list for the
        // picker.
        uploadPicker.upload(new ArrayList<MediaResource>(Collections.singletonList(target)));

    }

    // Commands
    private final ActionSheetCommandListItem mViewOnPhoneCommand = new ActionSheetCommandListItem(
            R.mipmap.ic_play_circle_outline_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_view_on_phone),
            new Command<PhotoResource>() {
                // Records the play event, then opens the viewer carousel at mSelectedItemIndex. It
                // always returns true.
                @Override
                public boolean execute(PhotoResource target) {
                    String filename = Media.getFilename(target);
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory(getTrackingCategoryForUI())
                            .setAction("android-ui-play-local")
                            .setLabel(filename)
                            .setValue(target.getSize())
                            .build().send();

                    transitionToPhotoViewCarousel(mSelectedItemIndex);
                    return true;
                }
            });

    /**
     * Labels are resolved through the static DivXMobileApp.getContext() during field
     * initialisation, which happens at construction, so that context must already be available
     * when this fragment is instantiated.
     */
    private final ActionSheetCommandListItem mCastCommand = new ActionSheetCommandListItem(
            R.mipmap.ic_cast_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_cast),
            new Command<PhotoResource>() {
                @Override
                public boolean execute(PhotoResource target) {
                    // Casting needs Wi-Fi. Without it, an alert event with id -1 is posted and
                    // nothing is tracked.
                    if (!Connectivity.isConnectedWifi(getActivity())) {
                        EventBus.getInstance().post(new AlertDialogEvent(-1,
                                getString(R.string.dialog_title_cast_devices_not_found),
                                getString(R.string.dialog_message_no_wifi_no_device)));
                    } else {

                        String filename = Media.getFilename(target);
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory(getTrackingCategoryForUI())
                                .setAction("android-ui-cast")
                                .setLabel(filename)
                                .setValue(target.getSize())
                                .build().send();

                        transitionToPhotoCastCarousel(mSelectedItemIndex);
                    }
                    // Returns true whether or not the cast went ahead.
                    return true;
                }
            });

    private final ActionSheetCommandListItem mUploadCommand = new ActionSheetCommandListItem(
            R.mipmap.ic_cloud_upload_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_upload),
            new Command<PhotoResource>() {
                @Override
                public boolean execute(PhotoResource target) {
                    // Shows the same no-Wi-Fi alert as the cast command before anything is
                    // uploaded.
                    if (!Connectivity.isConnectedWifi(getActivity())) {
                        EventBus.getInstance().post(new AlertDialogEvent(-1,
                                getString(R.string.dialog_title_cast_devices_not_found),
                                getString(R.string.dialog_message_no_wifi_no_device)));
                    } else {
                        final MediaResource mediaToUpload = target;
                        // The upload only starts from the positive button. The cancel button has a
                        // null listener, so it only closes the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_confirm_upload)
                                .setMessage(getString(R.string.dialog_message_are_you_sure_you_want_to_upload) + "\n" + target.getTitle() + "?")
                                .setIcon(R.drawable.stat_sys_upload)
                                .setNegativeButton(R.string.button_cancel, null)
                                .setPositiveButton(R.string.button_upload, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The snackbar is posted before the attachment check, so
                                        // it appears even when the upload does not start.
                                        EventBus.getInstance().post(new SnackbarEvent(getString(R.string.message_prefix_uploading) + " " + mediaToUpload.getTitle() + "..."));
                                        // The click can arrive after the fragment has been
                                        // detached. In that case getActivity would be null and no
                                        // UploadPicker can be built.
                                        if (getActivity() != null && isAdded()) {
                                            // The app's current activity is set before the upload
                                            // starts.
                                            DivXMobileApp.getInstance().setCurrentActivity(getActivity());
                                            uploadFile(mediaToUpload, new UploadPicker(getActivity()));
                                        }
                                    }
                                })
                                .setCancelable(true)
                                .create();

                        dialog.show();
                    }
                    return true;
                }
            });

    private final ActionSheetCommandListItem mDeleteCommand = new ActionSheetCommandListItem(
            R.mipmap.ic_delete_white_24dp,
            DivXMobileApp.getContext().getString(R.string.action_delete),
            new Command<PhotoResource>() {
                @Override
                public boolean execute(PhotoResource target) {

                    // Tracks the delete, then hands the target to DeleteMediaResourceCommand with
                    // a null second argument.
                    String filename = Media.getFilename(target);
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory(getTrackingCategoryForUI())
                            .setAction("android-ui-delete")
                            .setLabel(filename)
                            .setValue(target.getSize())
                            .build().send();

                    DeleteMediaResourceCommand deleteCommand = new DeleteMediaResourceCommand(getActivity(), null);
                    deleteCommand.execute(target);
                    // Returns false, unlike the other three commands.
                    return false;
                }
            });
}

/*
 * Shows the device's photos in a list whose rows are filled by a MyPhotosLoader created on each
 * resume, and offers actions on each photo. A tap opens an action sheet with four commands (view
 * on phone, cast, upload, delete); a long press shows a media info dialog, and both gestures first
 * drop a finished or failed upload mark for that photo. While resumed the fragment listens on the
 * event bus: upload events redraw the rows, and a media session start saves the loaded photo list
 * and the last tapped position, then replaces the main content with a PhotoControllerFragment.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
import com.garlavo.divxmobile2016.action.PhotoPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.CastImageTask;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.util.MediaInfoDialog;
import com.garlavo.divxmobile2016.media.util.UploadPicker;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MyPhotosFragment extends Fragment
{
    /**
     * Filled by ButterKnife.bind in onCreateView; the list gets the loader's adapter and the text
     * is shown only when a load yields no rows.
     */
    @Bind(R.id.myphotos_listview) ListView mListView;
    @Bind(R.id.myphotos_empty_textview) TextView mEmptyMessage;

    /**
     * Position of the last tapped row, set even when that row has no photo tag; it becomes the
     * starting index handed to the photo controller on a session start.
     */
    private int mSelectedItemIndex;
    /**
     * Built once in onCreate and reused by every action sheet; each item's command is run with the
     * photo of the tapped row.
     */
    private List<ActionSheetCommandListItem> mActionSheetCommands;
    /**
     * Created once per fragment from the activity and used by every confirmed upload.
     */
    private UploadPicker mUploadPicker;
    /**
     * Recreated in each onResume and set to null in onPause, so the code that uses it (clearItem,
     * fileUploadEvent, transitionToPhotoController) relies on running while the fragment is
     * resumed.
     */
    private MyPhotosLoader mPhotoLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUploadPicker = new UploadPicker(getActivity());
        mActionSheetCommands = new ArrayList<>();
        mActionSheetCommands.add(new ActionSheetCommandListItem(
            R.mipmap.ic_play_circle_outline_white_24dp, "View on Phone", new Command<PhotoResource>()
        {
            @Override
            public boolean execute(PhotoResource target)
            {
                // The analytics label is the file name and the value is the file size; the other
                // commands and uploadFile track the same way with their own action names.
                String label = Media.getFilename((MediaResource)target);
                new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-myphotos")
                    .setAction("android-ui-play-local")
                    .setLabel(label)
                    .setValue(target.getSize())
                    .build()
                    .send();
                // Playback opens through the activity's support fragment manager, not this
                // fragment's child manager.
                new PhotoPlaybackCommand(
                    MyPhotosFragment.this.getActivity().getSupportFragmentManager())
                    .execute(target);
                return true;
            }
        }));

        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_cast_white_24dp,
            "Cast",
            new Command<PhotoResource>()
            {
                @Override
                public boolean execute(PhotoResource target)
                {
                    // Casting needs Wi-Fi: without it only an alert event is posted, and nothing
                    // is tracked or sent.
                    if (!Connectivity.isConnectedWifi(getActivity()))
                        BusProvider.getInstance().post(new AlertDialogEvent(-1,
                            getActivity().getString(
                                R.string.dialog_title_cast_devices_not_found),
                            getActivity().getString(
                                R.string.dialog_message_no_wifi_no_device)));
                    else
                    {
                        String label = Media.getFilename((MediaResource)target);
                        new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-myphotos")
                            .setAction("android-ui-cast")
                            .setLabel(label)
                            .setValue(target.getSize())
                            .build()
                            .send();
                        // The cast task works on the tapped photo and, on success, starts playback
                        // of the resource it returns through the shared SessionManager with a null
                        // second argument.
                        new CastImageTask(new CastImageTask.Delegate()
                        {
                            @Override
                            public void onSuccess(PhotoResource photoResource)
                            {
                                SessionManager.getInstance().playMedia(photoResource, null);
                            }
                        }).execute(target);
                    }
                    return true;
                }
            }));

        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap
            .ic_cloud_upload_white_24dp, "Upload", new Command<PhotoResource>()
        {
            @Override
            public boolean execute(PhotoResource target)
            {
                // Final local copy so the confirm button's listener can reach the photo after
                // execute has returned.
                final MediaResource mediaToUpload = target;
                // Same Wi-Fi check and the same cast-oriented alert title and message as the Cast
                // command.
                if (!Connectivity.isConnectedWifi(getActivity()))
                    BusProvider.getInstance().post(new AlertDialogEvent(-1,
                        getActivity().getString(
                            R.string.dialog_title_cast_devices_not_found),
                        getActivity().getString(
                            R.string.dialog_message_no_wifi_no_device)));
                else
                {
                    // The upload waits for confirmation: only the positive button posts the
                    // uploading snackbar and calls uploadFile, while cancel or dismissing the
                    // dialog does nothing.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_confirm_upload)
                        .setMessage(getActivity().getString(
                            R.string.dialog_message_are_you_sure_you_want_to_upload)
                            + target.getTitle() + "?")
                        .setIcon(R.drawable.stat_sys_upload)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_upload,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    BusProvider.getInstance()
                                        .post(new SnackbarEvent(
                                            getActivity().getString(
                                                R.string.message_prefix_uploading)
                                                + mediaToUpload.getTitle() + "..."));
                                    uploadFile(mediaToUpload, mUploadPicker);
                                }
                            })
                        .setCancelable(true)
                        .create();
                    dialog.show();
                }
                return true;
            }
        }));

        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_delete_white_24dp,
            "Delete", new Command<PhotoResource>()
        {
            @Override
            public boolean execute(PhotoResource target)
            {
                String label = Media.getFilename((MediaResource)target);
                new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-myphotos")
                    .setAction("android-ui-delete")
                    .setLabel(label)
                    .setValue(target.getSize())
                    .build()
                    .send();
                // Deletion is handed to DeleteMediaResourceCommand with a null second argument;
                // this command returns false while the other three return true.
                new DeleteMediaResourceCommand(getActivity(), null).execute(target);
                return false;
            }
        }));
    }

    /**
     * Reached only from the Upload command's confirm button; it records the upload event, then
     * leaves the actual upload to the picker.
     */
    private void uploadFile(MediaResource target, UploadPicker uploadPicker)
    {
        String label = Media.getFilename(target);
        new Tracking.Builder(DivXMobileApp.getContext())
            .setCategory("android-ui-myphotos")
            .setAction("android-ui-upload")
            .setLabel(label)
            .setValue(target.getSize())
            .build().send();
        uploadPicker.upload(target);
    }

    // Drops the finished (1) or failed (-1) upload mark of a file
    private void clearItem(int trackingTag)
    {
        // Status is keyed by the hashCode of the photo's local path, the same key MyPhotosLoader
        // uses to pick the row's progress icon, so clearing it and redrawing removes the check or
        // error icon; any other status is left as is.
        int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
        if ((status == 1) || (status == -1))
        {
            DivXMobileApp.getInstance().clearFileStatus(trackingTag);
            mPhotoLoader.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_myphotos, container, false);
        // Must run before the listeners below, as it fills mListView and mEmptyMessage.
        ButterKnife.bind(this, rootView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mSelectedItemIndex = position;
                // The photo comes from the image view's tag, which MyPhotosLoader's view binder
                // sets while binding the row; without it a snackbar is shown instead of the sheet.
                View v = view.findViewById(R.id.photo_imageview);
                if ((v != null) && (v.getTag() instanceof PhotoResource))
                {
                    final PhotoResource item = (PhotoResource)v.getTag();

                    // Tapping a row clears its finished or failed upload mark before the sheet
                    // opens.
                    clearItem(item.getLocalUrl().hashCode());

                    // A new sheet is built on each tap, filled with the shared command list.
                    ActionSheet bottomSheet = new ActionSheet(getActivity());
                    bottomSheet.addItems(mActionSheetCommands);
                    bottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener()
                    {
                        @Override
                        public void onItemClicked(ListItem listItem)
                        {
                            ActionSheetCommandListItem action =
                                (ActionSheetCommandListItem)listItem;
                            // Items with no command do nothing when picked.
                            if (action.getCommand() != null)
                                action.getCommand().execute(item);
                        }
                    });
                    bottomSheet.show();
                }
                else
                    BusProvider.getInstance()
                        .post(new SnackbarEvent("Failed to cast image"));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Same tag lookup as a tap, but a row without a photo tag is silently ignored.
                View v = view.findViewById(R.id.photo_imageview);
                if ((v != null) && (v.getTag() instanceof PhotoResource))
                {
                    PhotoResource item = (PhotoResource)v.getTag();
                    new MediaInfoDialog(getActivity()).showMediaInfo(item);

                    clearItem(item.getLocalUrl().hashCode());
                }
                // Returning true consumes the long press so no ordinary item click follows it.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Tracking.sendScreenName("android-myphotos");
        // Registered here and unregistered in onPause, so bus events reach this fragment only
        // while it is resumed.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new SetActionBarTitleEvent("My Photos"));
        // A new loader and adapter are made on every resume; the loader's constructor attaches its
        // adapter to the list.
        mPhotoLoader = new MyPhotosLoader(mListView);
        mPhotoLoader.setDelegate(new MyPhotosLoader.Delegate()
        {
            @Override
            public void loadDidFinish()
            {
                // loadDidFinish runs after the new cursor is swapped into the adapter, so this
                // count is the number of photos just loaded, and the empty text shows only when it
                // is zero.
                if (mEmptyMessage != null)
                {
                    int count = mListView.getAdapter().getCount();
                    mEmptyMessage.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
        // Loader id 1 lives on the activity's loader manager; initLoader reuses an existing loader
        // with that id, hands it the new callbacks and, if it already has data, delivers it to
        // them.
        getActivity().getSupportLoaderManager().initLoader(1, null,
            mPhotoLoader);
    }

    @Override
    public void onPause()
    {
        BusProvider.getInstance().unregister(this);
        DivXMobileApp.clearMemCache();
        // From here until the next onResume the loader reference is null.
        mPhotoLoader = null;
        super.onPause();
    }

    @Subscribe
    public void mediaSessionStartEvent(MediaSessionStartEvent event)
    {
        // Reacts to any session start seen while resumed and opens the controller at
        // mSelectedItemIndex.
        transitionToPhotoController();
    }

    @Subscribe
    public void fileUploadEvent(FileUploadEvent e)
    {
        // Redraws the rows so their progress icons read the new upload status; the cursor is not
        // queried again.
        mPhotoLoader.notifyDataSetChanged();
    }

    private void transitionToPhotoController()
    {
        // The controller's simple class name is passed as the transaction type in its arguments.
        String transactionType = PhotoControllerFragment.class.getSimpleName();

        Bundle destinationArgs = PhotoControllerFragment.newBundle(transactionType,
            "myphotos-photo-resources",
            mSelectedItemIndex);
        // The same arguments are also kept on SessionManager.
        SessionManager.getInstance().setCoverFlowArgs(destinationArgs);

        // Null if no load has finished with a cursor yet, since the loader builds this list only
        // in onLoadFinished.
        ArrayList<MediaResource> mediaResources = mPhotoLoader.getMediaResources();
        // Saved under the same key passed in the bundle, so the controller can find the list by
        // that key next to the selected index.
        AppPrefs.saveSerializableArrayList(getContext(), "myphotos-photo-resources",
            mediaResources);
        Fragment fragment = PhotoControllerFragment.newInstance(destinationArgs);
        // Replaces the main content and adds the change to the back stack, so Back returns to the
        // photo list.
        getActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.abc_slide_in_bottom,
                R.anim.abc_slide_out_top)
            .replace(R.id.content_main, fragment)
            .addToBackStack(null)
            .commit();
    }
}

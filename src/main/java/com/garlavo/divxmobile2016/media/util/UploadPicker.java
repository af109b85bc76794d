/*
 * Builds and shows a "save to" dialog listing every upload target available right now: Dropbox
 * when an access token exists, Google Drive when Play Services are present and an account is
 * linked, and one entry per DivX media server returned by DmsProvider. Each target is an
 * UploadOption, a command whose execute decides how the chosen resources are sent. Picking a cloud
 * target runs it once per resource, while picking a server runs it once for the whole list. When
 * no target exists, a dialog points the user to help or settings instead. A cloud option whose
 * execute returns false is kept and replayed when a CloudStorageConnectEvent arrives.
 */
package com.garlavo.divxmobile2016.media.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.DmsVideosProvider;
import com.landatix.bl.provider.DmsVideosUploader;
import com.landatix.data.Dms;
import com.landatix.util.NetworkImageView;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DmsUploadCommand;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.LaunchSettingsEvent;
import com.garlavo.divxmobile2016.common.event.LaunchWebViewEvent;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.storage.CloudStorageConnectEvent;
import com.garlavo.divxmobile2016.storage.dropbox.DropboxServiceHelper;
import com.garlavo.divxmobile2016.storage.googledrive.GoogleServiceHelper;
import com.garlavo.divxmobile2016.upload.FileUploadService;
import com.garlavo.divxmobile2016.upload.UploadFileCommand;
import com.squareup.otto.Subscribe;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;

public class UploadPicker
{
    private final Activity mActivity;
    /**
     * Resources from the latest upload() call. Both the server option and the link-event replay
     * read this field, so a second upload() call replaces what a pending replay would send.
     */
    private List<MediaResource> mMediaResources;
    private GoogleServiceHelper mGoogleServiceHelper;
    /**
     * Option to replay once a cloud link is set up, or null when nothing is waiting.
     */
    private UploadOption mPendingUploadRequest;

    public UploadPicker(Activity activity)
    {
        mActivity = activity;
        // The delegate callbacks do nothing, so the helper is used here only to check Play
        // Services and the linked account.
        mGoogleServiceHelper = new GoogleServiceHelper(activity, new GoogleServiceHelper.Delegate()
        {
            @Override
            public void didSelectAccount(String accountName)
            {
            }

            @Override
            public void didCancelAccountSelection()
            {
            }
        });
    }

    /**
     * Saves the list first, then rebuilds the options on every call, so the targets follow the
     * current token, account and server discovery state.
     */
    public void upload(List<MediaResource> mediaResources)
    {
        mMediaResources = mediaResources;

        final List<UploadOption> options = new ArrayList<UploadOption>();

        if (DropboxServiceHelper.hasAccessToken())
        {
            options.add(mOptionDropbox);
        }

        if (mGoogleServiceHelper.isGooglePlayServicesAvailable() && mGoogleServiceHelper.isAccountLinked())
        {
            options.add(mOptionGoogleDrive);
        }

        List<Device> devices = DmsProvider.getInstance().getDivxServers();
        for (final Device device : devices)
        {
            try
            {
                // Each server becomes an option that carries its Dms as data. A device that fails
                // with URISyntaxException is skipped, and any other exception is rethrown, which
                // ends upload() before any dialog is shown.
                final Dms dms = Dms.createFromDevice(device);
                String friendlyName = device.getDetails().getFriendlyName();
                // A name with a ':' is split there. For example, "A:B" is shown as "A:" above
                // "B", and any text after a second colon is dropped. A name without one is shown
                // as it is.
                String[] arr = friendlyName.split(":");
                if (arr.length > 1) {
                    friendlyName = arr[0] + ":\n" + arr[1];
                }
                options.add(new UploadOption(friendlyName, R.drawable.dms_icon, dms)
                {
                    @Override
                    public boolean execute(MediaResource mediaResource)
                    {
                        // Ignores its argument and hands the whole saved list to one
                        // DmsUploadCommand, returning that command's result.
                        Context context = DivXMobileApp.getContext();
                        DmsUploadCommand dmsUploadCommand = new DmsUploadCommand(context, (Dms) getData(),
                                                                                 DmsProvider.getInstance(),
                                                                                 DmsVideosProvider.getInstance(context),
                                                                                 DmsVideosUploader.getInstance(context));
                        return dmsUploadCommand.execute(mMediaResources);
                    }
                });
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();

            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        // With no token, no linked account and no servers, the user gets a help or settings prompt
        // instead of an empty picker.
        if (options.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            AlertDialog dialog = builder.setTitle(R.string.dialog_title_storage_not_found)
                                        .setMessage(R.string.dialog_message_connect_a_cloud_storage_account)
                                        .setCancelable(true)
                                        .setNegativeButton(R.string.button_help, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String url = ConfigManager.getInstance().getConfigModel()
                                                              .getDmsInfoPageUrl();
                                    EventBus.getInstance().post(new LaunchWebViewEvent(url));
                                }
                            })
                                        .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    EventBus.getInstance().post(new LaunchSettingsEvent());
                                }
                            })
                                        .create();
            dialog.show();
        }
        else
        {
            // Rows are built from the same options list, in the same order, that the click handler
            // indexes.
            Adapter adapter = new Adapter(mActivity, R.layout.listview_item_dms_picker, R.id.dms_title_textview, options);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dialog_title_save_to)
                .setIcon(R.mipmap.ic_cloud_upload_white_24dp)
                .setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the clicked row position, so it maps straight into options.
                        UploadOption uploadOption = options.get(which);

                        // Server options are told apart by their icon. A cloud option uploads
                        // resource by resource, while a server option is run once with null
                        // because it reads mMediaResources itself.
                        if (uploadOption.getIconResId() != R.drawable.dms_icon)
                        {
                            for (MediaResource mediaResource : mMediaResources)
                            {
                                // A false result means the link is not ready. The option is
                                // remembered and the loop stops, and cloudServiceLinkEvent later
                                // replays the whole list from the first resource.
                                boolean shouldRetry = !uploadOption.execute(mediaResource);
                                if (shouldRetry)
                                {
                                    // Postpone the command execution until the link is setup.
                                    mPendingUploadRequest = uploadOption;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            uploadOption.execute(null);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
            builder.create().show();
        }
    }

    /**
     * Otto calls this for each CloudStorageConnectEvent. It replays the pending option over every
     * saved resource, ignoring the results, then clears it so a later event uploads nothing.
     */
    @Subscribe
    public void cloudServiceLinkEvent(CloudStorageConnectEvent event)
    {
        if (mPendingUploadRequest != null)
        {
            // Link is just set up, upload mediaResources
            for (MediaResource mediaResource : mMediaResources)
            {
                mPendingUploadRequest.execute(mediaResource);
            }
            mPendingUploadRequest = null;
        }
    }

    private class Adapter extends ArrayAdapter<UploadOption>
    {
        public Adapter(Context context, int resource, int textViewResourceId,
                       List<UploadOption> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // ArrayAdapter fills dms_title_textview with the option's toString, which is its
            // title. Only the icon is set here, and it is set on new and recycled rows alike.
            View view = super.getView(position, convertView, parent);
            UploadOption uploadOption = getItem(position);

            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.dms_imageview);
            imageView.setImageResource(uploadOption.getIconResId());
            return view;
        }
    }

    /**
     * An entry in the picker list and an upload command in one. execute returns false when the
     * upload must wait for a cloud link.
     */
    private abstract class UploadOption implements Command<MediaResource>
    {
        private final String mTitle;
        private final int mIconResId;
        /**
         * Extra payload: the Dms for server options, null for the cloud options.
         */
        private final Object mData;

        public UploadOption(String title, int iconResId)
        {
            this(title, iconResId, null);
        }

        public UploadOption(String title, int iconResId, Object data)
        {
            mTitle = title;
            mIconResId = iconResId;
            mData = data;
        }

        @Override
        public String toString()
        {
            return mTitle;
        }

        public int getIconResId()
        {
            return mIconResId;
        }

        public Object getData()
        {
            return mData;
        }
    }

    /**
     * Both cloud options are built by field initializers, which run before the constructor body,
     * so they exist before upload() can add them. They read the app context at that moment.
     */
    private UploadOption mOptionDropbox = new UploadOption(DivXMobileApp.getContext().getString(R.string.dropbox_display_name), R.drawable.dropbox_icon)
    {
        @Override
        public boolean execute(MediaResource mediaResource)
        {
            // Free space is the value cached in AppPrefs and the comparison is strict. With 100
            // bytes free, a 100-byte resource is refused and an error alert is posted instead.
            if (AppPrefs.getDropboxFreeSpaceAvailable() > mediaResource.getSize())
            {
                UploadFileCommand uploadFileCommand = new UploadFileCommand(FileUploadService.ServiceTag.DROPBOX);
                uploadFileCommand.execute(mediaResource);
            }
            else
            {
                EventBus.getInstance().post(new AlertDialogEvent(-1,
                                                                 mActivity.getString(R.string.dialog_title_dropbox_upload_error),
                                                                 mActivity.getString(R.string.dialog_message_not_enough_storage_space)));
            }

            // Returns true in both branches, so a lack of space is reported to the user but never
            // queued for retry.
            return true;
        }

    };

    private UploadOption mOptionGoogleDrive = new UploadOption(DivXMobileApp.getContext().getString(R.string.google_drive_display_name), R.drawable.google_drive_icon)
    {
        @Override
        public boolean execute(MediaResource mediaResource)
        {
            // Starts the upload through the shared file upload command, tagged for Google Drive.
            UploadFileCommand uploadFileCommand = new UploadFileCommand(FileUploadService.ServiceTag.GOOGLE_DRIVE);
            uploadFileCommand.execute(mediaResource);
            return true;
        }
    };
}

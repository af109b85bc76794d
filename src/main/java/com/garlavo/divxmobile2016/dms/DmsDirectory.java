/*
 * Browses one directory of a media server as a list and lets the user play, cast or download its
 * files. On resume it registers on the event bus, sets the title, attaches its callback to the
 * shared DmsVideosProvider and requests the listing; results are copied into mDmsFiles on the UI
 * thread. Tapping a container pushes its path on the provider's path stack and stacks a new
 * instance of this fragment, and a back-pressed event pops that path. Tapping a file opens an
 * action sheet of three commands built once in onCreate. When a media session starts for a
 * non-local target, a video or photo controller opens with the whole listing and the tapped
 * position.
 */
package com.garlavo.divxmobile2016.dms;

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

import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.DmsVideosProvider;
import com.landatix.bl.provider.base.VideosProvider;
import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.Permissions;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DownloadMediaResource;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.action.PhotoPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.BackPressedEvent;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowFabEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Downloader;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListAdapter;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaElementResource;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.photo.PhotoControllerFragment;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.video.view.VideoControllerFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DmsDirectory extends Fragment {

    private static final String TAG = DmsDirectory.class.getSimpleName();
    private List<ListItem> mDmsFiles;
    private ListAdapter mAdapter;
    private DmsFileProvider mFileProvider;
    private List<ActionSheetCommandListItem> mActionItems;
    /**
     * Position of the last tapped row. It is used as the starting index into getMediaResources,
     * which keeps the same order as mDmsFiles, so the controller opens on the tapped item.
     */
    private int mSelectedItemIndex;
    private TextView mEmptyView;
    /**
     * True only after play-on-phone starts a video. transitionToMediaController then does nothing,
     * so local playback is not followed by a controller screen.
     */
    private boolean mIsLocalPlayback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list, adapter and action items across configuration
        // changes, so onCreate does not rebuild them.
        setRetainInstance(true);
        mDmsFiles = new ArrayList<>();

        mFileProvider = new DmsFileProvider();
        mActionItems = new ArrayList<>();
        // The action items use getString and getActivity, which work here because onCreate runs
        // while the fragment is attached.
        setActionItems(mActionItems);
    }

    /**
     * Receives directory listings from DmsVideosProvider while this fragment is resumed.
     */
    private class DmsFileProvider implements VideosProvider.VideosProviderCallback {
        @Override
        public void onMediaListObtained(List<MediaElement> mediaElements) {
            // Once the fragment is detached, getActivity returns null and the listing is dropped.
            if (getActivity() != null) {
                final List<MediaElement> elements = mediaElements;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDmsFiles.clear();
                        for (MediaElement elem : elements) {
                            // Keeps every element that is not a file. A file is kept when its
                            // public URL is null or non-empty, so only a file with an empty public
                            // URL is left out. For example, a container is kept, a file with "" is
                            // dropped, and a file with a null URL is kept.
                            if (!elem.getType().equals(Media.ItemType.DMS_FILE) ||
                                    (elem.getPublicUrl() == null || !elem.getPublicUrl().isEmpty())) {
                                mDmsFiles.add(
                                        new DmsFileListItem(elem.getTitle(), elem.getDuration(),
                                                elem.getType(), elem));
                            }
                        }
                        // The adapter wraps mDmsFiles directly, so this notify is what redraws the
                        // rows after the list is rebuilt in place.
                        mAdapter.notifyDataSetChanged();
                        // Hides the indicator that onResume shows when it requests the listing.
                        BusProvider.getInstance().post(new HideProgressIndicatorEvent());
                        // The empty message appears only when no element passed the filter.
                        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }

        @Override
        public void onSearchingForVideosFinished() {
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dms_directory, container, false);

        mEmptyView = (TextView) rootView.findViewById(R.id.dms_empty_textview);

        ListView listView = (ListView) rootView.findViewById(R.id.dms_directory_listview);
        // The adapter shares mDmsFiles rather than a copy, so the callback's clear and add calls
        // are visible to it.
        mAdapter = new ListAdapter(getActivity(), R.layout.listview_item_dms_browse, mDmsFiles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mSelectedItemIndex = position;
                // Every entry added to mDmsFiles is a DmsFileListItem whose data is the
                // MediaElement it was built from.
                DmsFileListItem item = (DmsFileListItem) mAdapter.getItem(position);
                MediaElement elem = (MediaElement) item.getData();
                if (elem.getType().equals(Media.ItemType.DMS_CONTAINER)) {
                    String dmsDir = elem.getDmsDirectoryPath();
                    // The provider records the entered directory on its path stack, and
                    // backPressedEvent pops it when the user goes back.
                    DmsVideosProvider.getInstance(DivXMobileApp.getContext())
                            .pushToPathStack(dmsDir, elem);
                    loadDirectory(dmsDir);
                } else if (elem.getType().equals(Media.ItemType.DMS_FILE)) {
                    final MediaElementResource wrapper = new MediaElementResource(elem);
                    // The hash code of the local URL is the key for this file's download status. A
                    // finished or failed status is cleared before the sheet opens.
                    if (elem.getLocalUrl() != null && !elem.getLocalUrl().isEmpty()) {
                        // Clear a finished or failed download status for this file
                        clearItem(elem.getLocalUrl().hashCode());
                    }

                    // Show the action sheet
                    ActionSheet bottomSheet = new ActionSheet(getActivity());
                    // The same command list is reused for every file. Only the wrapper captured by
                    // the click listener changes.
                    bottomSheet.addItems(mActionItems);
                    bottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                        @Override
                        public void onItemClicked(ListItem listItem) {
                            ActionSheetCommandListItem action = (ActionSheetCommandListItem) listItem;
                            if (action.getCommand() != null) {
                                action.getCommand().execute(wrapper);
                            }
                        }
                    });
                    bottomSheet.show();
                }
            }
        });
        return rootView;
    }

    /**
     * Stacks a fresh directory fragment tagged with the path. Going back returns to this fragment,
     * which requests its listing again in onResume.
     */
    private void loadDirectory(String dmsDir) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.translate_slide_in_right,
                        R.anim.translate_slide_out_left_100pct,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.content_main, new DmsDirectory(), dmsDir)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus registration lasts only from onResume to onPause, so fragments waiting in the back
        // stack get no events. A back press therefore pops the path stack once, not once per
        // stacked directory.
        BusProvider.getInstance().register(this);

        // The generic media-server title is used when no current device is set.
        String friendlyName = getActivity().getString(R.string.title_media_server);
        if (DmsProvider.getInstance().getCurrentDevice() != null) {
            friendlyName = DmsProvider.getInstance()
                    .getCurrentDevice()
                    .getDetails()
                    .getFriendlyName();
        }
        BusProvider.getInstance().post(new SetActionBarTitleEvent(friendlyName));

        Tracking.sendScreenName("android-media-server-browser");

        DmsVideosProvider videosProvider =
                DmsVideosProvider.getInstance(DivXMobileApp.getContext());
        // The callback is attached before the request, and onPause removes the same object.
        videosProvider.setVideosProviderCallback(mFileProvider);
        videosProvider.getVideos();
        // The indicator stays up until onMediaListObtained hides it.
        BusProvider.getInstance().post(new ShowProgressIndicatorEvent());

        BusProvider.getInstance().post(new ShowFabEvent(true));
    }

    @Override
    public void onPause() {
        DmsVideosProvider videosProvider =
                DmsVideosProvider.getInstance(DivXMobileApp.getContext());
        List<VideosProvider.VideosProviderCallback> callbacks =
                videosProvider.getVideosProviderCallbacks();
        // Removes this fragment's callback from the provider's callback list so a paused
        // fragment's list is not refreshed.
        callbacks.remove(mFileProvider);
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Session-start events reach this fragment only while it is resumed and registered on the bus.
     */
    @Subscribe
    public void mediaSessionStartEvent(MediaSessionStartEvent event) {
        transitionToMediaController(event);
    }

    @Subscribe
    public void backPressedEvent(BackPressedEvent event) {
        // Matches the push made when a container row is tapped.
        DmsVideosProvider.getInstance(DivXMobileApp.getContext()).popFromPathStack();
    }

    /**
     * Adds three actions in order: play on phone, cast and download. Each command returns true
     * whatever path it takes.
     */
    private void setActionItems(List<ActionSheetCommandListItem> actionItems) {
        actionItems.add(new ActionSheetCommandListItem(R.drawable.ic_play_circle_outline_white_24dp,
                getString(R.string.action_play_on_phone),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource data) {
                        // Cleared first so that images and unknown types leave it false.
                        mIsLocalPlayback = false;
                        final String filename = Media.getFilename(data);
                        final String mimeType = data.getMimeType();
                        // A null or unrecognised MIME type skips both branches and the command
                        // just returns true.
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            // Analytics: send playback event
                            long duration = Media.getDuration(data);
                            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-video")
                                    .setAction("android-ui-play-local")
                                    .setLabel(filename)
                                    .setValue(duration)
                                    .build();
                            tracking.send();

                            // Set before local playback starts so a session-start event does not
                            // open a controller.
                            mIsLocalPlayback = true;
                            // Play local
                            new LocalPlaybackCommand(getActivity()).execute(data);
                        } else if (mimeType != null && mimeType.startsWith("image/")) {
                            // Analytics: send playback event
                            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-photos")
                                    .setAction("android-ui-play-local")
                                    .setLabel(filename)
                                    .setValue(data.getSize())
                                    .build();
                            tracking.send();

                            // Play local photo
                            PhotoResource r = new PhotoResource.Builder()
                                                    .title(data.getTitle())
                                                    .publicUrl(data.getPublicUrl())
                                                    .mimeType(mimeType)
                                                    .build();

                            new PhotoPlaybackCommand(getActivity().getSupportFragmentManager())
                                    .execute(r, true);
                        }

                        return true;
                    }
                }));
        actionItems.add(new ActionSheetCommandListItem(R.drawable.ic_cast_dark,
                getActivity().getString(R.string.action_cast),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource data) {
                        final String filename = Media.getFilename(data);
                        final String mimeType = data.getMimeType();
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            // Analytics: send cast event
                            long duration = Media.getDuration(data);
                            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-video")
                                    .setAction("android-ui-cast")
                                    .setLabel(filename)
                                    .setValue(duration)
                                    .build();
                            tracking.send();
                        } else if (mimeType != null && mimeType.startsWith("image/")) {
                            // Analytics: send cast event
                            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-photos")
                                    .setAction("android-ui-cast")
                                    .setLabel(filename)
                                    .setValue(data.getSize())
                                    .build();
                            tracking.send();
                        }

                        // Casting clears the flag so the following session-start event opens the
                        // matching controller. Casting runs for any MIME type, including ones that
                        // send no analytics.
                        mIsLocalPlayback = false;
                        SessionManager.getInstance()
                                .playMedia(data, DmsProvider.getInstance().getCurrentDms());
                        return true;
                    }
                }));

        // One Downloader, created when the actions are built, serves every download started from
        // this fragment.
        final Downloader downloader = new Downloader(getActivity());
        actionItems.add(new ActionSheetCommandListItem(R.mipmap.ic_cloud_download_white_24dp,
                getActivity().getString(R.string.action_download),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(final MediaResource data) {
                        // Confirm the download
                        if (Permissions.hasExternalStoragePermission(getActivity())) {
                            AlertDialog dialog =
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.dialog_title_confirm_download)
                                            .setMessage(getActivity()
                                                                .getString(R.string
                                                                                       .dialog_message_are_you_sure_you_want_to_download)
                                                                + data.getTitle() + "?")
                                            .setIcon(R.drawable.stat_sys_download)
                                            .setNegativeButton(R.string.button_cancel, null)
                                            .setPositiveButton(R.string.button_download,
                                                               new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                       BusProvider.getInstance()
                                                                               .post(new SnackbarEvent(
                                                                                       getActivity()
                                                                                               .getString(
                                                                                                       R.string.message_prefix_downloading)
                                                                                               + data.getTitle() + "..."));
                                                                       // The download starts only when the user confirms;
                                                                       // cancel and back dismiss the dialog with no effect.
                                                                       downloadFile(data, downloader);
                                                                   }
                                                               })
                                            .setCancelable(true)
                                            .create();
                            dialog.show();
                        }

                        return true;
                    }
                }));
    }

    /**
     * Logs a download event by media type, hands the resource to DownloadMediaResource, then
     * redraws the rows.
     */
    private void downloadFile(MediaResource data, Downloader downloader) {
        final String filename = Media.getFilename(data);
        final String mimeType = data.getMimeType();
        if (mimeType != null && mimeType.startsWith("video/")) {
            // Analytics: send download event
            long duration = Media.getDuration(data);
            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-media-servers-video")
                    .setAction("android-ui-download")
                    .setLabel(filename)
                    .setValue(duration)
                    .build();
            tracking.send();
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            // Analytics: send download event
            Tracking tracking = new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-media-servers-photos")
                    .setAction("android-ui-download")
                    .setLabel(filename)
                    .setValue(data.getSize())
                    .build();
            tracking.send();
        }

        // Download
        DownloadMediaResource d = new DownloadMediaResource(downloader);
        d.execute(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only COMPLETE or ERROR statuses are cleared, so any other status, such as a download in
     * progress, remains.
     */
    private void clearItem(int trackingTag) {
        int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
        if (status == Media.FileStatus.COMPLETE || status == Media.FileStatus.ERROR) {
            DivXMobileApp.getInstance().clearFileStatus(trackingTag);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unwraps the elements in list order so that positions match mSelectedItemIndex.
     */
    private ArrayList<MediaElement> getMediaResources() {
        ArrayList<MediaElement> resources = new ArrayList<>();
        for (int i = 0; i < mDmsFiles.size(); i++) {
            DmsFileListItem item = (DmsFileListItem) mDmsFiles.get(i);
            resources.add((MediaElement) item.getData());
        }

        return resources;
    }

    private void transitionToMediaController(MediaSessionStartEvent event) {
        if (!mIsLocalPlayback) {
            Fragment fragment = null;
            String tag;
            Bundle args = null;
            // The controller is chosen by the MIME type of the session's media info, not of the
            // tapped row.
            if (Media.isMimeTypeVideo(SessionManager.getInstance().getMediaInfo())) {
                tag = VideoControllerFragment.class.getSimpleName();
                args = VideoControllerFragment.newBundle(tag, getMediaResources(), mSelectedItemIndex);
                fragment = VideoControllerFragment.newInstance(args);
            } else if (Media.isMimeTypeImage(SessionManager.getInstance().getMediaInfo())) {
                tag = PhotoControllerFragment.class.getSimpleName();
                args = PhotoControllerFragment.newBundle(tag, getMediaResources(), mSelectedItemIndex);
                fragment = PhotoControllerFragment.newInstance(args);
            }

            // Called in every non-local case; when the type is neither video nor image, args is
            // null.
            SessionManager.getInstance().setCoverFlowArgs(args);

            // Null when the media is neither video nor image, and then no transaction is made.
            if (fragment != null) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out)
                        .replace(R.id.content_main, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}

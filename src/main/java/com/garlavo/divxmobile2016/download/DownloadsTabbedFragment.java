/*
 * Shows downloaded media in a two-tab pager. The first tab lists video files found by scanning the
 * external Downloads directory. The second lists images read from the MediaStore whose path
 * contains the Downloads folder name. The outer fragment builds one list of action-sheet commands
 * (play, cast, upload, delete) in onCreate and hands that same list object to both child
 * fragments; each child opens an ActionSheet on item tap and runs the chosen command on the tapped
 * resource. Between onResume and onPause the outer fragment registers itself and both children on
 * the event bus, so download, upload and session-start events refresh the rows or switch to a
 * full-screen controller.
 */
package com.garlavo.divxmobile2016.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.action.PhotoPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.CastImageTask;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.common.view.ListAdapter;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.photo.MediaQuery;
import com.garlavo.divxmobile2016.media.photo.PhotoControllerFragment;
import com.garlavo.divxmobile2016.media.photo.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.util.MediaInfoDialog;
import com.garlavo.divxmobile2016.media.util.UploadPicker;
import com.garlavo.divxmobile2016.media.util.Util;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.media.video.view.VideoControllerFragment;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.upload.CancelActionDialog;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the tab strip and pager and defines the commands both tabs share. It keeps both child
 * fragments as fields, and the pager adapter hands out those same instances instead of building
 * new pages.
 */
public class DownloadsTabbedFragment extends Fragment {
    private static final String TAG = DownloadsTabbedFragment.class.getSimpleName();

    /**
     * ButterKnife fills both view fields in onCreateView, so they are null until that call and
     * must not be used from onCreate.
     */
    @Bind(R.id.downloads_viewpager)
    ViewPager mViewPager;
    @Bind(R.id.downloads_tablayout)
    TabLayout mTabLayout;
    /**
     * Created once in onCreate and used in three places: returned by PagerAdapter.getItem,
     * registered on the bus in onResume, and edited by the delete callback. They are set to null
     * again in onDestroy.
     */
    private VideosFragment mVideosFragment;
    private PhotosFragment mPhotosFragment;
    /**
     * Bound to the hosting activity in onCreate; the only user is uploadFile, reached from the
     * upload confirmation dialog.
     */
    private UploadPicker mUploadPicker;

    /**
     * Shared by reference with both children, so commands appended after setActionSheetCommands
     * still reach them. They are appended in the order play, cast, upload, delete.
     */
    private List<ActionSheetCommandListItem> mActionSheetCommands = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is usable here because onCreate runs only after the fragment is attached to
        // its activity.
        mUploadPicker = new UploadPicker(getActivity());


        // The layout and list view ids travel in the child's arguments bundle, which
        // VideosFragment.onCreate reads back, so they are kept when the platform re-creates the
        // fragment.
        mVideosFragment = VideosFragment.newInstance(R.layout.fragment_downloads_listview_videos,
                R.id.downloads_videos_listview);
        // The list is still empty at this point; the child sees the commands added below because
        // it holds the same list object.
        mVideosFragment.setActionSheetCommands(mActionSheetCommands);

        mPhotosFragment = new PhotosFragment();
        mPhotosFragment.setActionSheetCommands(mActionSheetCommands);

        // Picks the playback path from the concrete type. A resource that is neither a
        // VideoResource nor a PhotoResource is ignored, and true is returned in every case.
        Command<MediaResource> playOnPhoneCommand = new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                // play on phone...
                if (target instanceof VideoResource) {
                    String filename = Media.getFilename(target);
                    long duration = Media.getDuration(target);
                    // Video events use the duration as the tracked value, while photo events below
                    // use getSize, so the value means something different in each category.
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-downloads-videos")
                            .setAction("android-ui-play-local")
                            .setLabel(filename)
                            .setValue(duration)
                            .build()
                            .send();

                    // Videos play through a command bound to the activity; photos below go through
                    // the activity's support fragment manager instead.
                    new LocalPlaybackCommand(getActivity()).execute(target);
                } else if (target instanceof PhotoResource) {
                    String filename = Media.getFilename(target);

                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-downloads-photos")
                            .setAction("android-ui-play-local")
                            .setLabel(filename)
                            .setValue(target.getSize())
                            .build()
                            .send();

                    // The cast to PhotoResource is valid because the branch is guarded by the
                    // instanceof test above.
                    new PhotoPlaybackCommand(getActivity().getSupportFragmentManager()).execute((PhotoResource)target, false);
                }
                return true;
            }
        };
        // The label "Play on Phone" is the text both child fragments pass to changeItemText: the
        // photo tab renames it to "View on Phone" and the video tab renames it back. The string
        // here has to stay in step with those calls.
        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_play_circle_outline_white_24dp, "Play on Phone", playOnPhoneCommand));

        // Casting needs Wi-Fi. Without Wi-Fi an alert event goes to the bus and nothing is cast;
        // either way the command returns true.
        Command<MediaResource> castCommand = new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                // cast...
                if (!Connectivity.isConnectedWifi(getActivity())) {
                    BusProvider.getInstance().post(new AlertDialogEvent(-1,
                            getActivity().getString(R.string.dialog_title_cast_devices_not_found),
                            getActivity().getString(R.string.dialog_message_no_wifi_no_device)));
                } else {
                    if (target instanceof PhotoResource) {
                        String filename = Media.getFilename(target);

                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-photos")
                                .setAction("android-ui-cast")
                                .setLabel(filename)
                                .setValue(target.getSize())
                                .build()
                                .send();

                        // Photos are cast in two steps: CastImageTask runs first, and playMedia is
                        // called from its onSuccess callback rather than directly here.
                        new CastImageTask(new CastImageTask.Delegate() {
                            @Override
                            public void onSuccess(PhotoResource photoResource) {
                                SessionManager.getInstance().playMedia(photoResource, null);
                            }
                        }).execute((PhotoResource)target);
                    } else {
                        String filename = Media.getFilename(target);
                        long duration = Media.getDuration(target);
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-videos")
                                .setAction("android-ui-cast")
                                .setLabel(filename)
                                .setValue(duration)
                                .build()
                                .send();

                        // Videos start a session right away, passing the resource as both
                        // arguments, whereas the photo path above passes null as the second one.
                        SessionManager.getInstance().playMedia(target, target);
                    }
                }
                return true;
            }
        };
        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_cast_white_24dp, "Cast", castCommand));

        // Upload uses the same Wi-Fi check and alert as cast. With Wi-Fi it asks for confirmation,
        // and only the dialog's positive button starts the upload.
        Command<MediaResource> uploadCommand = new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                // upload...
                if (!Connectivity.isConnectedWifi(getActivity())) {
                    BusProvider.getInstance().post(new AlertDialogEvent(-1,
                            getActivity().getString(R.string.dialog_title_cast_devices_not_found),
                            getActivity().getString(R.string.dialog_message_no_wifi_no_device)));
                } else {
                    // Copied into a final local so the anonymous click listener can capture it.
                    final MediaResource mediaToUpload = target;
                    // The message is the resource string followed directly by the title and "?".
                    // Any spacing between the prompt and the title has to come from the string
                    // resource.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_title_confirm_upload)
                            .setMessage(getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_upload) + target.getTitle() + "?")
                            .setIcon(R.drawable.stat_sys_upload)
                            .setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_upload, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The snackbar is posted before uploadFile runs, so it shows
                                    // even if the upload later fails.
                                    BusProvider.getInstance().post(new SnackbarEvent(getActivity().getString(R.string.message_prefix_uploading) + mediaToUpload.getTitle() + "..."));
                                    uploadFile(mediaToUpload, mUploadPicker);
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.show();
                }
                return true;
            }
        };
        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_cloud_upload_white_24dp, "Upload", uploadCommand));

        // Delete sends a tracking event for the resource type, then always runs
        // DeleteMediaResourceCommand, including for resources of neither type.
        Command<MediaResource> deleteCommand = new Command<MediaResource>() {
            @Override
            public boolean execute(MediaResource target) {
                // delete...
                if (target instanceof VideoResource) {
                    String filename = Media.getFilename(target);
                    long duration = Media.getDuration(target);
                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-downloads-videos")
                            .setAction("android-ui-delete")
                            .setLabel(filename)
                            .setValue(duration)
                            .build()
                            .send();
                } else if (target instanceof PhotoResource) {
                    String filename = Media.getFilename(target);

                    new Tracking.Builder(DivXMobileApp.getContext())
                            .setCategory("android-ui-downloads-photos")
                            .setAction("android-ui-delete")
                            .setLabel(filename)
                            .setValue(target.getSize())
                            .build()
                            .send();
                }

                new DeleteMediaResourceCommand(getActivity(), new CallbackResult<GeneralResult>() {
                    @Override
                    public void callback(GeneralResult result) {
                        // uri is returned as the tracking tag...
                        Uri uri = (Uri)result.getTrackingTag();
                        if (uri != null) {
                            // Only the video list is edited here; this callback does not touch the
                            // photo tab. VideosFragment.remove matches the Uri against each item's
                            // local path.
                            mVideosFragment.remove(uri);
                        }
                    }
                }).execute(target);
                return true;
            }
        };
        // Delete is appended last, so it follows play, cast and upload in the shared list.
        mActionSheetCommands.add(new ActionSheetCommandListItem(R.mipmap.ic_delete_white_24dp, "Delete", deleteCommand));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bind must run before the tab and pager setup below, because mTabLayout and mViewPager
        // are null until it fills them.
        View v = inflater.inflate(R.layout.fragment_downloads_tabbed, container, false);
        ButterKnife.bind(this, v);

        // Tab order has to match PagerAdapter positions: 0 is videos and 1 is photos.
        mTabLayout.addTab(mTabLayout.newTab().setText("Videos"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Photos"));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // A selected tab sends a screen-name event for its position and then moves the pager. A
        // position other than 0 or 1 sends no event but still moves the pager.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0:
                        Tracking.sendScreenName("android-downloads-videos");
                        break;

                    case 1:
                        Tracking.sendScreenName("android-downloads-photos");
                        break;
                }

                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Uses the child fragment manager because the pages are nested inside this fragment.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // A swipe selects the matching tab, which fires onTabSelected above. That calls
        // setCurrentItem for the page already showing and sends the screen-name event for swipes
        // as well.
        mViewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both children are registered here rather than in their own lifecycle, so their
        // @Subscribe methods receive events only while this outer fragment is resumed.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().register(mVideosFragment);
        BusProvider.getInstance().register(mPhotosFragment);

        // The action bar title is reset on every resume.
        BusProvider.getInstance().post(new SetActionBarTitleEvent("Downloads"));

        // Rescans the Downloads directory on every resume. load cancels any scan still running
        // before starting a new one.
        mVideosFragment.load();
    }

    @Override
    public void onPause() {
        // Unregisters in the reverse order of registration in onResume, so each register call is
        // matched before super.onPause.
        DivXMobileApp.clearMemCache();
        BusProvider.getInstance().unregister(mPhotosFragment);
        BusProvider.getInstance().unregister(mVideosFragment);
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the child references on destroy; new children are created only by a later
        // onCreate.
        mVideosFragment = null;
        mPhotosFragment = null;
        super.onDestroy();
    }

    /**
     * Called only from the upload dialog's positive button. It sends the same type-specific
     * tracking pattern the commands use, then hands the resource to the picker for every type.
     */
    private void uploadFile(MediaResource target, UploadPicker uploadPicker) {
        if (target instanceof VideoResource) {
            String filename = Media.getFilename(target);
            long duration = Media.getDuration(target);
            new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-downloads-videos")
                    .setAction("android-ui-upload")
                    .setLabel(filename)
                    .setValue(duration)
                    .build()
                    .send();
        } else if (target instanceof PhotoResource) {
            String filename = Media.getFilename(target);

            new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-downloads-photos")
                    .setAction("android-ui-upload")
                    .setLabel(filename)
                    .setValue(target.getSize())
                    .build()
                    .send();
        }

        uploadPicker.upload(target);
    }






    /**
     * Returns the two existing child instances by position instead of building new pages. A
     * position outside 0 and 1 would get null, but getCount keeps the pager to those two.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = mVideosFragment;
                    break;

                case 1:
                    fragment = mPhotosFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Video tab. It builds its own list of DownloadsListItem entries by scanning the Downloads
     * directory on a background task, and shows the shared command sheet when an item is tapped. A
     * tap on a file still being uploaded or downloaded shows a cancel dialog instead.
     */
    public static class VideosFragment extends Fragment {
        /**
         * Argument keys written by newInstance and read back in onCreate.
         */
        public static final String ARG_LAYOUT_ID = "LAYOUT_ID";
        public static final String ARG_LISTVIEW_ID = "LISTVIEW_ID";

        int mLayoutId;
        int mListViewId;
        private TextView mEmptyMessage;

        /**
         * Backing list shared by reference with mAdapter. Several methods cast every element to
         * DownloadsListItem, so nothing else may be added.
         */
        private List<ListItem> mList = new ArrayList<>();
        private ListAdapter mAdapter;

        private List<ActionSheetCommandListItem> mActionSheetCommands;

        public void setActionSheetCommands(List<ActionSheetCommandListItem> actionSheetCommands) {
            mActionSheetCommands = actionSheetCommands;
        }

        /**
         * Removes the first item whose local path contains the Uri string, ignoring case. For
         * example, "/sdcard/Download/Movie.MP4" and a Uri string "/sdcard/download/movie.mp4"
         * match after both are lowercased. The break after the removal is required, because the
         * for-each loop would throw ConcurrentModificationException if it kept going after the
         * list changed.
         */
        public void remove(Uri uri) {
            for (ListItem item : mList) {
                DownloadsListItem downloadsListItem = (DownloadsListItem) item;
                String url = downloadsListItem.getMediaResource().getLocalUrl();
                if (url != null && url.toLowerCase().contains(uri.toString().toLowerCase())) {
                    mList.remove(item);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Posts the refresh to the UI thread, so it can be called from bus events on any thread.
         * It does nothing before onCreate has made the adapter. The empty message shows whenever
         * mList is empty.
         */
        private void notifyDataSetChanged() {
            if (mAdapter != null) {
                com.garlavo.divxmobile2016.common.util.Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyMessage.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Factory used by the outer fragment. The arguments bundle is the only place onCreate
         * reads the two ids from.
         */
        public static VideosFragment newInstance(int layoutId, int listViewId) {
            VideosFragment fragment = new VideosFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT_ID, layoutId);
            args.putInt(ARG_LISTVIEW_ID, listViewId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // getArguments is non-null only when the fragment was made through newInstance.
            mLayoutId = getArguments().getInt(ARG_LAYOUT_ID);
            mListViewId = getArguments().getInt(ARG_LISTVIEW_ID);

            // The adapter is created in onCreate, before any view exists, and wraps mList
            // directly; scan results added to mList appear after a notify.
            mAdapter = new ListAdapter(getActivity(), R.layout.listview_subtitle, mList);
        }

        /**
         * Position of the last tapped row. transitionToVideoController passes it as the start
         * index together with a snapshot of mList in the same order.
         */
        private int mSelectedItemIndex;
        /**
         * Clears a tracked status only in the end states COMPLETE, ERROR or CANCELED, then
         * refreshes. An active or idle status is left alone.
         */
        private void clearItem(int trackingTag) {
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            if (status == Media.FileStatus.COMPLETE || status == Media.FileStatus.ERROR || status == Media.FileStatus.CANCELED) {
                DivXMobileApp.getInstance().clearFileStatus(trackingTag);
                notifyDataSetChanged();
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Inflates whatever layout id came in through the arguments; that layout must contain
            // the empty-message view and the list view id.
            View v = inflater.inflate(mLayoutId, container, false);

            mEmptyMessage = (TextView)v.findViewById(R.id.downloads_videos_empty_textview);
            // Hidden at first; notifyDataSetChanged shows it when the list is empty.
            mEmptyMessage.setVisibility(View.GONE);

            ListView listView = (ListView)v.findViewById(mListViewId);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSelectedItemIndex = position;

                    // Reads the item through the adapter rather than mList, and casts it to
                    // DownloadsListItem.
                    DownloadsListItem item = (DownloadsListItem)parent.getAdapter().getItem(position);
                    final MediaResource mediaResource = item.getMediaResource();

                    // check current status...
                    int trackingTag = mediaResource.getLocalUrl().hashCode();

                    // check if upload in place...
                    if (DivXMobileApp.getInstance().getFileStatus(trackingTag) == Media.FileStatus.UPLOADING) {
                        CancelActionDialog dialog = new CancelActionDialog.Builder(getActivity())
                                .title(getActivity().getString(R.string.dialog_title_cancel_upload))
                                .message(getActivity().getString(R.string.dialog_message_confirm_cancel_upload))
                                .filePath(mediaResource.getLocalUrl())
                                .trackingTag(trackingTag)
                                .create();
                        dialog.show();

                        return;
                    } else if (DivXMobileApp.getInstance().getFileStatus(trackingTag) == Media.FileStatus.DOWNLOADING) {
                        CancelActionDialog dialog = new CancelActionDialog.Builder(getActivity())
                                .title(getActivity().getString(R.string.dialog_title_cancel_download))
                                .message(getActivity().getString(R.string.dialog_message_confirm_cancel_download))
                                .filePath(mediaResource.getLocalUrl())
                                .trackingTag(trackingTag)
                                .create();
                        dialog.show();

                        return;
                    }

                    // clear out status if needed...
                    clearItem(mediaResource.getLocalUrl().hashCode());

                    ActionSheet bottomSheet = new ActionSheet(getActivity());
                    bottomSheet.addItems(mActionSheetCommands);
                    // The photo tab renames the play entry to "View on Phone", so the video tab
                    // asks for the reverse rename on its own sheet.
                    bottomSheet.changeItemText("View on Phone", "Play on Phone");
                    bottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                        @Override
                        public void onItemClicked(ListItem listItem) {
                            ActionSheetCommandListItem item = (ActionSheetCommandListItem)listItem;
                            // An entry without a command is ignored. Otherwise the command runs
                            // against the resource captured from the tapped row.
                            if (item.getCommand() != null) {
                                item.getCommand().execute(mediaResource);
                            }
                        }
                    });
                    bottomSheet.show();
                }
            });

            // A long press shows the media info dialog and returns true to consume the event, so
            // no click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    DownloadsListItem item = (DownloadsListItem)parent.getAdapter().getItem(position);
                    MediaResource mediaResource = item.getMediaResource();
                    new MediaInfoDialog(getActivity()).showMediaInfo(mediaResource);
                    return true;
                }
            });

            return v;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The handler is created on resume, on the main thread, so the delayed refresh after a
            // scan runs there. onPause sets it back to null.
            mDatasetNotifyHandler = new Handler();
        }

        /**
         * Cancels any running scan and starts a fresh one on SERIAL_EXECUTOR, so scans run one
         * after another rather than in parallel.
         */
        public void load() {
            if (mEnumerateDownloadsTask == null) {
                mEnumerateDownloadsTask = new EnumerateDownloadsTask();
            } else {
                mEnumerateDownloadsTask.cancel(true);
                mEnumerateDownloadsTask = new EnumerateDownloadsTask();
            }
            mEnumerateDownloadsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        @Override
        public void onPause() {
            // Stops the scan and removes the pending delayed refresh, so neither is left queued
            // after pause.
            if (mEnumerateDownloadsTask != null) {
                mEnumerateDownloadsTask.cancel(true);
                mEnumerateDownloadsTask = null;
            }
            if (mDatasetNotifyHandler != null) {
                // removeCallbacks finds the runnable because mDataseNotifyRunnable is a single
                // field instance, the same object onPostExecute posted.
                mDatasetNotifyHandler.removeCallbacks(mDataseNotifyRunnable);
                mDatasetNotifyHandler = null;
            }
            super.onPause();
        }

        @Override
        public void onLowMemory() {
            // Empties the adapter under memory pressure; the next load rebuilds the entries.
            mAdapter.clear();
            super.onLowMemory();
        }

        /**
         * Download and upload events only redraw the rows, which read status at draw time; the
         * list contents stay the same.
         */
        @Subscribe
        public void fileDownloadEvent(FileDownloadEvent event) {
            notifyDataSetChanged();
        }

        @Subscribe
        public void fileUploadEvent(FileUploadEvent event) {
            notifyDataSetChanged();
        }

        @Subscribe
        public void mediaSessionStartEvent(MediaSessionStartEvent event) {
            // Reached through the bus while the outer fragment is resumed; the transition happens
            // only for video media info.
            transitionToVideoController(event);
        }

        private void transitionToVideoController(MediaSessionStartEvent event) {
            if (Media.isMimeTypeVideo(event.getMediaInfo())) {
                String tag = VideoControllerFragment.class.getSimpleName();
                // The controller is given the preference key "downloads-video-resources" and the
                // start index. The same key is used to save the list below, so the two strings
                // must match.
                Bundle args = VideoControllerFragment.newBundle(tag, "downloads-video-resources", mSelectedItemIndex);
                SessionManager.getInstance().setCoverFlowArgs(args);

                ArrayList<MediaResource> mediaResources = getMediaResources();
                // Saves a snapshot of mList in its current order, so mSelectedItemIndex points at
                // the tapped file in the saved list.
                AppPrefs.saveSerializableArrayList(getContext(), "downloads-video-resources", mediaResources);

                Fragment fragment = VideoControllerFragment.newInstance(args);
                // Replaces the main content area and adds the change to the back stack, so Back
                // returns to the downloads screen.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top)
                        .replace(R.id.content_main, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        }

        /**
         * Unwraps each DownloadsListItem into its resource in list order; an empty list gives an
         * empty result.
         */
        private ArrayList<MediaResource> getMediaResources() {
            ArrayList<MediaResource> mediaResources = new ArrayList<>();
            for (ListItem listItem : mList) {
                DownloadsListItem item = (DownloadsListItem)listItem;
                mediaResources.add(item.getMediaResource());
            }

            return mediaResources;
        }

        /**
         * One scan cycle: onPreExecute empties the adapter on the UI thread, doInBackground fills
         * mList through UI-thread posts, and onPostExecute schedules one extra refresh a second
         * later.
         */
        public class EnumerateDownloadsTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected void onPreExecute() {
                if (mAdapter != null) {
                    // The scan only appends, so the adapter is cleared first to avoid duplicate
                    // rows from an earlier scan.
                    mAdapter.clear();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Every exception from the scan is swallowed here. That includes a failure when
                // listFiles returns null for a directory it cannot read, and in each case the
                // items added so far are kept.
                try {
                    enumerateDownloadDirectory();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mDatasetNotifyHandler != null) {
                    // The refresh is skipped when the handler is null, which is the case after
                    // onPause.
                    mDatasetNotifyHandler.postDelayed(mDataseNotifyRunnable, 1000);
                }
            }
        }

        EnumerateDownloadsTask mEnumerateDownloadsTask;
        Handler mDatasetNotifyHandler;
        /**
         * Kept in a field so onPause can remove exactly this instance from the handler.
         */
        Runnable mDataseNotifyRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Scans only when external storage is mounted. The path is the storage root plus "/" plus
         * DIRECTORY_DOWNLOADS, for example "/storage/emulated/0/Download". Files are first
         * filtered by ThumbManager's video filter, then kept only if the MIME type from their
         * extension starts with "video/".
         */
        private void enumerateDownloadDirectory() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String strDownloadDirectory = Environment.getExternalStorageDirectory().toString()
                        + "/"
                        + Environment.DIRECTORY_DOWNLOADS;

                File downloadsDir = new File(strDownloadDirectory);
                File[] files = downloadsDir.listFiles(ThumbManager.getAllVideosFilter());

                try {
                    for (File file : files) {
                        try {
                            String mimeType = extractMimeType(file);
                            if (mimeType != null && mimeType.toLowerCase().startsWith("video/")) {
                                // Uses the MediaStore entry for the path when one exists.
                                // Otherwise it builds a VideoResource from the file itself, with
                                // the file name as its title.
                                MediaResource mediaResource = Util.videoResourceFromFilePath(DivXMobileApp.getContext().getContentResolver(), file.getPath());
                                if (mediaResource == null) {
                                    mediaResource = new VideoResource.Builder()
                                            .localUrl(file.getPath())
                                            .publicUrl(com.garlavo.divxmobile2016.common.util.Util.generatePublicUrl(file.getPath()))
                                            .mimeType(mimeType)
                                            .title(file.getName())
                                            .build();
                                }

                                final MediaResource resource = mediaResource;
                                // Each item is added on the UI thread, one at a time, because the
                                // adapter reads mList there; the list grows visibly while the scan
                                // runs.
                                com.garlavo.divxmobile2016.common.util.Util.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mList.add(new DownloadsListItem(resource, null));
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (IllegalArgumentException e) {
                        } catch (Exception e) {
                            Log.d(TAG, "enumerateDownloadDirectory() caught exception: " + e.getMessage());
                        }
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        }

        /**
         * Derives the MIME type from the file extension through VideoMetadataUtils. It returns
         * null when there is no extension, when the type is unsupported, or when anything throws.
         * Only video types are logged.
         */
        private String extractMimeType(File file) {
            String mimeType = null;
            try {
                String ext = VideoMetadataUtils.getFileExtension(file.getName());
                // An empty extension, as for a file named "README", skips the lookup and leaves
                // mimeType null.
                if (!ext.isEmpty()) {
                    mimeType = VideoMetadataUtils.getContentType(ext);
                    if (mimeType.startsWith("video")) {
                        Log.d(TAG, "filename: " + file.getName());
                        Log.d(TAG, "**** mimeType by extension: " + mimeType);
                        Log.d(TAG, "\n");
                    }
                } else {
                    Log.e(TAG, "unable to determine mime type from filename!");
                }

                return mimeType;
            } catch (UnsupportedFileException e) {
                Log.d(TAG, "unsupported file type, ignoring " + file.getName() + "...");
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "unknown";
                Log.d(TAG, "caught exception: " + msg);
            }

            return mimeType;
        }

        /**
         * Invalidates each item, then clears the adapter; refill it with load().
         */
        public void invalidate() {
            for (ListItem listItem : mList) {
                DownloadsListItem item = (DownloadsListItem)listItem;
                item.invalidate();
            }

            mAdapter.clear();
        }

    }

    /**
     * Photo tab. A CursorLoader queries MediaStore for images under the Downloads path, and a
     * SimpleCursorAdapter with a custom view binder draws the rows. The same rows are also copied
     * into mMediaResources for the photo controller.
     */
    public static class PhotosFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private SimpleCursorAdapter mAdapter;

        /**
         * Rebuilt from every non-null cursor in cursor order (newest first), so index i matches
         * list row i and mSelectedItemIndex.
         */
        private ArrayList<MediaResource> mMediaResources;

        // these are the cursor columns we'll be binding...
        private final String[] mFromColumns = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATA,
        };

        // ...and these are where we'll map those items
        private final int[] mToFields = {
                R.id.photo_imageview,
                R.id.photo_title_textview,
                R.id.photo_subtitle_textview,
                R.id.photo_animated_progress_imageview,
                R.id.photo_animated_progress_background_imageview,
        };

        /**
         * Shown from onCreateView until a loaded cursor makes the adapter non-empty.
         */
        private TextView mEmptyMessage;

        private List<ActionSheetCommandListItem> mActionSheetCommands;

        /**
         * Takes the outer fragment's shared command list by reference.
         */
        public void setActionSheetCommands(List<ActionSheetCommandListItem> actionSheetCommands) {
            mActionSheetCommands = actionSheetCommands;
        }

        /**
         * Resets only COMPLETE and ERROR statuses; unlike the video tab, CANCELED is left in place
         * here.
         */
        private void clearItem(int trackingTag) {
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            if (status == Media.FileStatus.COMPLETE || status == Media.FileStatus.ERROR) {
                DivXMobileApp.getInstance().clearFileStatus(trackingTag);
                notifyDataSetChanged();
            }
        }


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // This tab's layout and ids are fixed, not passed as arguments as in the video tab.
            View v = inflater.inflate(R.layout.fragment_downloads_listview_photos, container, false);

            mEmptyMessage = (TextView)v.findViewById(R.id.downloads_photos_empty_textview);
            // Visible at first because the adapter starts with no cursor.
            mEmptyMessage.setVisibility(View.VISIBLE);

            // The adapter starts without a cursor and flags 0, so it does not requery itself;
            // onLoadFinished supplies the data. A new adapter is made each time the view is
            // created.
            mAdapter = new SimpleCursorAdapter(
                    DivXMobileApp.getContext(),
                    R.layout.listview_item_photo,
                    null,
                    mFromColumns,
                    mToFields,
                    0);

            ListView listView = (ListView)v.findViewById(R.id.downloads_photos_listview);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Saved for transitionToPhotoController as the start index into
                    // mMediaResources.
                    mSelectedItemIndex = position;

                    // The resource comes from the tag the view binder put on the image view, not
                    // from the adapter position. A row whose tag is not a PhotoResource ignores
                    // the tap.
                    View imageView = view.findViewById(R.id.photo_imageview);
                    if (imageView != null && imageView.getTag() instanceof PhotoResource) {
                        final PhotoResource item = (PhotoResource)imageView.getTag();

                        // Clears a finished status for this photo's path before the sheet opens.
                        clearItem(item.getLocalUrl().hashCode());

                        ActionSheet bottomSheet = new ActionSheet(getActivity());
                        bottomSheet.addItems(mActionSheetCommands);
                        // Renames the play entry for photos; the video tab renames it back on its
                        // own taps.
                        bottomSheet.changeItemText("Play on Phone", "View on Phone");
                        bottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                            @Override
                            public void onItemClicked(ListItem listItem) {
                                ActionSheetCommandListItem item2 = (ActionSheetCommandListItem) listItem;
                                if (item2.getCommand() != null) {
                                    item2.getCommand().execute(item);
                                }
                            }
                        });
                        bottomSheet.show();
                    }
                }
            });
            // As in the video tab, the long press reads the resource from the image view's tag and
            // always consumes the event.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    View imageView = view.findViewById(R.id.photo_imageview);
                    if (imageView != null && imageView.getTag() instanceof PhotoResource) {
                        PhotoResource photoResource = (PhotoResource)imageView.getTag();
                        new MediaInfoDialog(getActivity()).showMediaInfo(photoResource);
                    }
                    return true;
                }
            });

            // apply custom view binder to bind cursor to image view...
            mAdapter.setViewBinder(mViewBinder);

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Loader id 0 is reused across resumes. initLoader creates it only the first time, and
            // on later resumes reconnects to the existing one.
            getLoaderManager().initLoader(0, null, this);
        }

        @Subscribe
        public void mediaSessionStartEvent(MediaSessionStartEvent event) {
            transitionToPhotoController(event);
        }

        private int mSelectedItemIndex;

        private void transitionToPhotoController(MediaSessionStartEvent event) {
            // Transitions when the media info is null or an image type; the video tab handles only
            // video types.
            if (event.getMediaInfo() == null || Media.isMimeTypeImage(event.getMediaInfo())) {
                String tag = PhotoControllerFragment.class.getSimpleName();

                // Same hand-off as the video tab, under the key "downloads-photo-resources", which
                // must match the key used to save the list on the next line.
                Bundle args = PhotoControllerFragment.newBundle(tag, "downloads-photo-resources", mSelectedItemIndex);
                SessionManager.getInstance().setCoverFlowArgs(args);
                // Saves the list from the most recent load, which can be null if no cursor has
                // arrived yet.
                AppPrefs.saveSerializableArrayList(getContext(), "downloads-photo-resources", mMediaResources);

                // transition...
                Fragment fragment = PhotoControllerFragment.newInstance(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top)
                        .replace(R.id.content_main, fragment, tag)
                        .addToBackStack(null)
                        .commit();
            }
        }

        /**
         * Unlike the video tab, this checks emptiness through the adapter's cursor, because this
         * tab has no item list of its own.
         */
        private void notifyDataSetChanged() {
            if (mAdapter != null) {
                com.garlavo.divxmobile2016.common.util.Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        mEmptyMessage.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }

        /**
         * Evicts each thumbnail URL from Picasso's cache so the next bind reloads it.
         */
        public void invalidate() {
            for (MediaResource resource : mMediaResources) {
                if (resource.getThumbUrl() != null) {
                    Picasso.with(DivXMobileApp.getContext()).invalidate(resource.getThumbUrl());
                }
            }
        }

        // this is the custom view binder (this is where we map the cursor to our image view...
        private final SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder() {
            // Chooses the binding by view id. mFromColumns pairs DATA with four of the five views
            // and SIZE with the subtitle; some branches read fixed MediaQuery column indexes
            // instead of columnIndex. Each known id returns true so SimpleCursorAdapter skips its
            // default binding, and any other view returns false.
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean viewBound = false;
                if (view.getId() == R.id.photo_animated_progress_background_imageview) {
                    // Builds the status key from the path's hashCode, the same derivation the
                    // video tab uses for its local paths.
                    String url = cursor.getString(columnIndex);
                    int trackingTag = url.hashCode();
                    int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
                    // The background is hidden only for IDLE and COMPLETE, so ERROR and active
                    // transfers keep it behind their icon.
                    if (status == Media.FileStatus.IDLE || status == Media.FileStatus.COMPLETE) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }

                    viewBound = true;
                } else if (view.getId() == R.id.photo_animated_progress_imageview) {
                    ImageView imageView = (ImageView)view;
                    // status icon for download/upload state...
                    String url = cursor.getString(columnIndex);
                    int trackingTag = url.hashCode();
                    int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
                    // COMPLETE and ERROR show a still icon, DOWNLOADING and UPLOADING show an
                    // animated one, and any other status hides the icon.
                    switch (status) {
                        case Media.FileStatus.COMPLETE: {
                            imageView.setImageResource(R.drawable.ic_check_black_36dp);
                            imageView.setVisibility(View.VISIBLE);
                        } break;

                        case Media.FileStatus.ERROR: {
                            imageView.setImageResource(android.R.drawable.stat_notify_error);
                            imageView.setVisibility(View.VISIBLE);
                        } break;

                        case Media.FileStatus.DOWNLOADING: {
                            imageView.setImageResource(R.drawable.stat_sys_download);
                            // The cast assumes the transfer drawables are AnimationDrawables.
                            // setVisible(true, true) restarts the animation from its first frame,
                            // and start() runs it.
                            AnimationDrawable frameAnimation = (AnimationDrawable)imageView.getDrawable();
                            frameAnimation.setCallback(imageView);
                            frameAnimation.setVisible(true, true);
                            frameAnimation.start();
                            imageView.setVisibility(View.VISIBLE);
                        } break;

                        case Media.FileStatus.UPLOADING: {
                            imageView.setImageResource(R.drawable.stat_sys_upload);
                            AnimationDrawable frameAnimation = (AnimationDrawable)imageView.getDrawable();
                            frameAnimation.setCallback(imageView);
                            frameAnimation.setVisible(true, true);
                            frameAnimation.start();
                            imageView.setVisibility(View.VISIBLE);
                        } break;

                        default: {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    viewBound = true;
                } else if (view.getId() == R.id.photo_imageview) {
                    // Builds the resource for the current cursor row and stores it on the view for
                    // the click handlers, so the tag always matches the row being drawn.
                    PhotoResource photoResource = Util.photoResourceFromCursor(cursor);
                    // stash the media resource to the view for later use...
                    view.setTag(photoResource);
                    ImageView imageView = (ImageView)view;
                    if (photoResource != null) {
                        Picasso.with(getActivity())
                                .load("file://" + photoResource.getThumbUrl())
                                .fit()
                                .centerCrop()
                                .placeholder(R.mipmap.image_placeholder)
                                .into(imageView);
                    } else {
                        // With no resource, the row shows only the placeholder image.
                        Picasso.with(getActivity())
                                .load(R.mipmap.image_placeholder)
                                .fit()
                                .centerCrop()
                                .into(imageView);
                    }

                    viewBound = true;
                } else if (view.getId() == R.id.photo_title_textview) {
                    TextView textView = (TextView)view;
                    // Reads the DATA column at its fixed MediaQuery index and shows the last path
                    // segment; for example, "/storage/emulated/0/Download/cat.jpg" shows
                    // "cat.jpg".
                    Uri file = Uri.parse(cursor.getString(MediaQuery.Photos.COLUMN_INDEX_DATA));
                    textView.setText(file.getLastPathSegment());

                    viewBound = true;
                } else if (view.getId() == R.id.photo_subtitle_textview) {
                    // A size of 0 leaves the text view unchanged; any other size is shown in the
                    // platform's short file-size format.
                    long size = cursor.getLong(MediaQuery.Photos.COLUMN_INDEX_SIZE);
                    if (size != 0) {
                        TextView textView = (TextView)view;
                        textView.setText(Formatter.formatFileSize(getActivity(), size));
                    }

                    viewBound = true;
                }

                return viewBound;
            }
        };

        @Subscribe
        public void fileDownloadEvent(FileDownloadEvent event) {
            notifyDataSetChanged();
        }

        @Subscribe
        public void fileUploadEvent(FileUploadEvent event) {
            notifyDataSetChanged();
        }

        /**
         * Selects rows whose _data contains DIRECTORY_DOWNLOADS anywhere, newest first. With
         * "%Download%", both "/sdcard/Download/a.jpg" and "/sdcard/Pictures/Downloaded/b.jpg"
         * match.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Load photos images from the "downloads" directory...
            return new CursorLoader(DivXMobileApp.getContext(),
                    MediaQuery.Photos.CONTENT_URI,
                    MediaQuery.Photos.PROJECTION,
                    "_data like?",
                    new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                    "date_added DESC");
        }

        /**
         * A null cursor skips buildList, so mMediaResources keeps its previous contents.
         * swapCursor is used because the loader owns the cursor and closes old ones itself.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                buildList(data);
            }

            // The Cursor is now available.
            mAdapter.swapCursor(data);
            mEmptyMessage.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Makes a new list, adds one PhotoResource per cursor row in order, and leaves it empty
         * for an empty cursor.
         */
        private void buildList(Cursor data) {
            mMediaResources = new ArrayList<>();
            if (data.moveToFirst()) {
                do {
                    PhotoResource resource = Util.photoResourceFromCursor(data);
                    mMediaResources.add(resource);
                } while (data.moveToNext());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Unbinds the adapter from the cursor when the loader resets; changeCursor also closes
            // the cursor it replaces.
            mAdapter.changeCursor(null);
        }
    }
}

/*
 * Browses one directory of the current Dms in a recycler list or grid, loading its rows through a
 * MediaLoader keyed by the Dms id and the top of the Dms navigation stack. Clicking a folder
 * pushes its id on that stack, starts DmsMediaScanner and replaces this fragment with a fresh
 * instance; back events pop the stack. Clicking a file opens an action sheet whose play, cast and
 * download commands act on that row, and mSelectedItemIndex carries the clicked position to them.
 * A local broadcast receiver, registered from onStart to onStop, restarts the loader when the
 * media database reports an insert, and each sort resets the saved selection and reloads.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.Permissions;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DownloadMediaResource;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.BackPressedEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Downloader;
import com.garlavo.divxmobile2016.common.util.PublisherAd;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.common.view.MediaCursorAdapter;
import com.garlavo.divxmobile2016.database.BaseMediaLoader;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaCursor;
import com.garlavo.divxmobile2016.media.MediaElementResource;
import com.garlavo.divxmobile2016.media.MediaLoader;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.RecyclerFragment;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jupnp.model.meta.Device;

/**
 * Builds on RecyclerFragment for the recycler view, the empty message, the sort flags and the
 * saved item index key, and supplies the adapter, menu, tracking names and multi-select actions it
 * asks for.
 */
public class DmsMediaFragment extends RecyclerFragment {

    private static final String TAG = DmsMediaFragment.class.getSimpleName();

    /**
     * One receiver object is created in onCreate, so the instance registered in onStart is the
     * same one unregistered in onStop.
     */
    private Receiver mReceiver;
    /**
     * Adapter position of the last clicked row. The play and cast commands read it to find the
     * row's id, so onItemClick sets it before showing the action sheet. It is also passed to the
     * loader arguments, and sort() resets it to 0.
     */
    private int mSelectedItemIndex;

    /**
     * Created once in onCreate, so it outlives view recreation and can already hold a cursor when
     * a new view is built.
     */
    private MediaAdapter mAdapter;
    /**
     * Filled once in onCreate. The same list is handed to every action sheet shown for a file.
     */
    private List<ActionSheetCommandListItem> mCommandList;

    /**
     * Replaced by each initLoader call that finds a current Dms. It stays null until then, and
     * sort() calls destroy on it.
     */
    private MediaLoader mMediaLoader;

    /**
     * The play command clears this on each run and sets it only after it launches local video
     * playback.
     */
    private boolean mIsLocalPlayback;

    /**
     * Non-null only when the layout has an ad container, and cleared in onDestroy, so every
     * lifecycle hook checks it for null first.
     */
    private PublisherAd mPublisherAd;

    /**
     * Fragment lifecycle
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReceiver = new Receiver();

        mAdapter = new MediaAdapter(getContext(), this);

        // initCommandList calls getString and getActivity, so it runs here, once the fragment is
        // attached, and not at construction time.
        mCommandList = new ArrayList<>();
        initCommandList(mCommandList);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_dms_directory, container, false);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.dms_directory_recycler_view);

        // Hands the view to the base class, which pairs it with the adapter returned by
        // getAdapter.
        setRecyclerView(recyclerView);

        TextView emptyMessageView = (TextView)view.findViewById(R.id.dms_empty_textview);
        setEmptyMessage(emptyMessageView);
        // Applied at once because the adapter may already hold rows from an earlier view, before
        // any new load finishes.
        updateEmptyMessageVisibility();

        FrameLayout mPublisherAdContainer = (FrameLayout) view.findViewById(R.id.publisher_ad_container);
        if (mPublisherAdContainer != null) {
            // Publisher Ads only get displayed when the layout provides an ad container
            mPublisherAd = new PublisherAd();
            mPublisherAd.injectAd(getContext(), mPublisherAdContainer);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Event used to signal that an update to the database has occurred.
        IntentFilter filter = new IntentFilter(LocalBroadcaster.ACTION_BROADCAST);
        // The receiver checks this category again for each intent, so only media database
        // broadcasts reach the loader restart.
        filter.addCategory(LocalBroadcaster.CATEGORY_MEDIA_DATABASE);
        // Registered with the application-local broadcast manager, and removed again in onStop,
        // which pairs with each onStart.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);

        // Last known activity for DMS library that this fragment is in.
        DivXMobileApp.getInstance().setCurrentActivity(getActivity());

        // The loader is rebuilt on every start, so a fragment brought back from the back stack
        // reloads the directory at the current top of the navigation stack.
        initLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sort flags are read again from the base class on each resume, so the rows follow the
        // settings current at that moment.
        mAdapter.setReverseSort(getReverseSort());
        mAdapter.setSortByDate(getSortByDate());

        if (mPublisherAd != null) {
            mPublisherAd.resume();
        }
    }

    @Override
    public void onPause() {
        // Posted on every pause, so a progress indicator shown for this screen does not outlive
        // it.
        EventBus.getInstance().post(new HideProgressIndicatorEvent());
        if (mPublisherAd != null) {
            mPublisherAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors the registration in onStart. Broadcasts sent while the fragment is stopped are
        // not received.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPublisherAd != null) {
            mPublisherAd.destroy();
            // Cleared so that no later lifecycle hook touches the destroyed ad.
            mPublisherAd = null;
        }
    }

    @Override
    protected String getClassTag() {
        return TAG;
    }

    @Override
    protected String getActionBarTitle() {

        // Uses the generic title when no device is selected. Otherwise the title is the friendly
        // name from the current device's details.
        String title = getActivity().getString(R.string.title_media_server);

        if (DmsProvider.getInstance().getCurrentDevice() != null) {
            title = DmsProvider.getInstance().getCurrentDevice().getDetails().getFriendlyName();
        }

        return title;
    }

    /**
     * Get the screen name for tracking screen views.
     * @return {@link String} containing the screen name.
     */
    @Override
    protected String getScreenNameForTracking() {
        // A fixed screen name, the same for every directory depth.
        return "android-media-server-browser";
    }

    /**
     * Get category string for {@link com.garlavo.divxmobile2016.analytics.Tracking}
     * @return {@link String} containing the category string.
     */
    @Override
    protected String getTrackingCategoryForUI() {
        return "android-ui-media-servers";
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.menu_content_views;
    }

    /**
     * OVERRIDE: Child classes. Each derived must implement this method, used
     *           for the recycler view's adapter.
     *
     * @return  Returns the Adapter.
     */
    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Register this class with the EventBus.
     */
    @Override
    protected void registerEventBus() {
        // Otto delivers BackPressedEvent to backPressedEvent only while this registration is in
        // place.
        EventBus.getInstance().register(this);
    }

    /**
     * Unregister this class with the EventBus.
     */
    @Override
    protected void unregisterEventBus() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * Resets the saved selection and reloads the items with the current sort settings.
     */
    private void sort() {

        // The selection goes back to the first row, and is saved under the base-class key, so a
        // restored index cannot point into the old row order.
        mSelectedItemIndex = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit().putInt(getSavedItemIndexPreferenceKey(), mSelectedItemIndex);
        // commit writes synchronously, so the saved index is already stored when the loader is
        // rebuilt below.
        editor.commit();

        // Requires that initLoader has already created a loader. The old loader is destroyed
        // before a new one is built with the current sort flags.
        mMediaLoader.destroy();
        initLoader();
    }

    @Override
    protected void sortByName(boolean reverseSort) {
        // The adapter takes the new order first; sort() then rebuilds the loader with the sort
        // flags read from the base class.
        mAdapter.sortByName(reverseSort);
        sort();
    }

    @Override
    protected void sortByDate(boolean reverseSort) {
        // Same order of steps as sortByName: update the adapter, then reset the selection and
        // reload.
        mAdapter.sortByDate(reverseSort);
        sort();
    }

    /**
     * Logic to determine whether the state of this fragment is valid to start multi select.
     * @return {@link boolean} containing the result logic check.
     */
    @Override
    protected boolean canStartMutiSelect() {
        // Multi-select starts only when there is an adapter with at least one row.
        return ((getAdapter() != null) && getAdapter().getItemCount() > 0);
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions() {

        List<ActionSheetCommandListItem> actionItems = new ArrayList<>();
        // Download is the only action offered in multi-select mode.
        actionItems.add(createMultiSelectDownloadCommand());

        return actionItems;
    }

    /**
     * On back navigation, pop the current directory from the DMS navigation stack.
     */
    @Subscribe
    public void backPressedEvent(BackPressedEvent event) {

        // Only pops the stack. The previous fragment comes back from the fragment back stack, and
        // its onStart reloads the parent directory from the new stack top.
        Dms dms = DmsProvider.getInstance().getCurrentDms();

        if (dms != null) {
            dms.navStackPop();
        }
    }

    /**
     * HELPER: Creates and initializes the loader.
     */
    private void initLoader() {

        // With no current Dms nothing is loaded and mMediaLoader keeps its previous value.
        Dms dms = DmsProvider.getInstance().getCurrentDms();

        if (dms != null) {

            // The arguments are the saved index, both sort flags, the Dms id and the current
            // directory id taken from the top of the navigation stack.
            Bundle carouselArgs =
                    Carousel.createDmsDirectoryArgs(mSelectedItemIndex, getReverseSort(), getSortByDate(), dms.getId(), dms.navStackPeek());

            // Uses the activity's LoaderManager, so loads can finish after this fragment is gone.
            // That is why both callbacks below check isAdded.
            mMediaLoader = new MediaLoader(getActivity().getSupportLoaderManager());

            mMediaLoader.load(carouselArgs, new BaseMediaLoader.Callbacks() {
                @Override
                public void onLoadFinished(Cursor data) {
                    // Skips results that arrive once the fragment is detached, since the adapter
                    // and views then belong to a dead screen.
                    if (isAdded()) {
                        mAdapter.swapCursor(data);
                        // All rows are redrawn from the new cursor, and the empty message is then
                        // updated to match it.
                        mAdapter.notifyDataSetChanged();
                        updateEmptyMessageVisibility();
                    }
                }

                @Override
                public void onLoaderReset() {
                    if (isAdded()) {
                        // Drops the cursor when the loader resets, so no row keeps referring to
                        // released data, and then shows the empty message.
                        mAdapter.changeCursor(null);
                        updateEmptyMessageVisibility();
                    }
                }
            });
        }
    }

    /**
     * Replace this fragment with a new one browsing the current directory.
     */
    private void transition() {
        // The new instance gets no arguments. It reads its directory from the Dms navigation stack
        // in initLoader, which onItemClick has already pushed.
        String name = DmsMediaFragment.class.getName();

        DmsMediaFragment mediaFragment = (DmsMediaFragment) Fragment.instantiate(getContext(), name);

        // The four animations are enter and exit for going deeper, then pop-enter and pop-exit for
        // going back. addToBackStack makes back return to the parent directory's fragment.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.translate_slide_in_right, R.anim.translate_slide_out_left_100pct,
                R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_main, mediaFragment, null)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Adds the commands shown in the action sheet for a media file.
     */
    private void initCommandList(List<ActionSheetCommandListItem> actionItems) {

        // COMMAND: Play on Phone
        actionItems.add(new ActionSheetCommandListItem(
                R.drawable.ic_play_circle_outline_white_24dp,
                getString(R.string.action_play_on_phone),
                new Command<MediaResource>() {
                    // Play: videos start local playback and images open the carousel. Any other or
                    // null mime type does nothing and still returns true.
                    @Override
                    public boolean execute(MediaResource target) {

                        // Cleared first, so it stays false unless the video branch below runs.
                        mIsLocalPlayback = false;

                        String uri = Media.getFilename(target);
                        String mimeType = target.getMimeType();

                        if (mimeType != null && mimeType.startsWith("video")) {
                            // For videos the tracking value is the duration; for images, further
                            // down, it is the file size.
                            long length = Media.getDuration(target); // DURATION

                            new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-video")
                                    .setAction("android-ui-play-local")
                                    .setLabel(uri)
                                    .setValue(length)
                                    .build()
                                    .send();

                            mIsLocalPlayback = true;
                            // Local playback starts only after the tracking event has been sent.
                            new LocalPlaybackCommand(getActivity()).execute(target);

                        } else if (mimeType != null && mimeType.startsWith("image")) {
                            new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-photos")
                                    .setAction("android-ui-play-local")
                                    .setLabel(uri)
                                    .setValue(target.getSize()) // SIZE
                                    .build()
                                    .send();

                            // Images need the current Dms for its id and the current directory at
                            // the top of its navigation stack.
                            Dms dms = DmsProvider.getInstance().getCurrentDms();

                            // Images open the carousel at the clicked row's id, which the
                            // carousel finds among the directory's files in the same sort.
                            Carousel.transitionToCarousel(getContext(), getActivity().getSupportFragmentManager(),
                                    Carousel.createDmsViewArgs(((MediaCursor) mAdapter.getItemAt(mSelectedItemIndex)).getInt(0),
                                            getReverseSort(), getSortByDate(), dms.getId(), dms.navStackPeek()));
                        }
                        // Returns true in every case, whichever branch ran.
                        return true;
                    }
                }
        ));

        // COMMAND: Cast
        actionItems.add(new ActionSheetCommandListItem(
                R.drawable.ic_cast_connected_white_36dp,
                getActivity().getString(R.string.action_cast),
                new Command<MediaResource>() {
                    // Cast: sends a tracking event for videos and images only, but then opens the
                    // carousel in cast mode for every mime type, including null.
                    @Override
                    public boolean execute(MediaResource target) {

                        // determine the tracking strings to be used for analytics
                        String uri = Media.getFilename(target);
                        String mimeType = target.getMimeType();

                        // Read before the branches; its id and stack top go into the cast
                        // arguments below.
                        Dms upnpItem = DmsProvider.getInstance().getCurrentDms();

                        if (mimeType != null && mimeType.startsWith("video")) {
                            long length = Media.getDuration(target); // DURATION

                            new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-video")
                                    .setAction("android-ui-cast")
                                    .setLabel(uri)
                                    .setValue(length)
                                    .build()
                                    .send();

                        } else if (mimeType != null && mimeType.startsWith("image")) {
                            new Tracking.Builder(DivXMobileApp.getContext())
                                    .setCategory("android-ui-media-servers-photos")
                                    .setAction("android-ui-cast")
                                    .setLabel(uri)
                                    .setValue(target.getSize()) // SIZE
                                    .build()
                                    .send();
                        }

                        // Column 0 of the cursor at the clicked row serves as the media id that
                        // the carousel starts from.
                        int mediaId = ((MediaCursor) mAdapter.getItemAt(mSelectedItemIndex)).getInt(0);
                        Bundle argsBundle = Carousel.createDmsCastArgs(mediaId, getReverseSort(), getSortByDate(), upnpItem.getId(), upnpItem.navStackPeek());
                        Carousel.transitionToCarousel(getContext(), getActivity().getSupportFragmentManager(), argsBundle);

                        return true;
                    }
                }
        ));

        // One Downloader, made with the activity while onCreate runs, is shared by every run of
        // the download command.
        final Downloader downloader = new Downloader(getActivity());

        // COMMAND: Download
        actionItems.add(new ActionSheetCommandListItem(
                R.mipmap.ic_cloud_download_white_24dp,
                getActivity().getString(R.string.action_download),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(final MediaResource target) {
                        // Without the external storage permission the command shows nothing and
                        // still returns true.
                        if (Permissions.hasExternalStoragePermission(getActivity())) {
                            // The confirmation message is the localized prompt, then a space, the
                            // target's title and a question mark.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.dialog_title_confirm_download)
                                    .setMessage(getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_download)
                                            + " " + target.getTitle() + "?")
                                    .setIcon(R.drawable.stat_sys_download)
                                    .setNegativeButton(R.string.button_cancel, null)
                                    .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                                        // The snackbar is posted before the download is started.
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            EventBus.getInstance().post(new SnackbarEvent(
                                                    getActivity().getString(R.string.message_prefix_downloading)
                                                            + target.getTitle()));

                                            // download the file
                                            downloadFile(target, downloader);
                                        }
                                    }).setCancelable(true).create();
                            // Cancel and tapping outside both close the dialog without
                            // downloading.
                            dialog.show();
                        }
                        return true;
                    }

                }
        ));
    }

    /**
     * Tracks the download and starts downloading the given resource.
     *
     * @param target
     */
    private void downloadFile(MediaResource target, Downloader downloader) {
        // determine the tracking strings to be used for analytics
        String uri = Media.getFilename(target);
        // Same tracking pattern as play and cast, with the download action label: duration for
        // videos, size for images, and nothing for other types.
        String mimeType = target.getMimeType();

        if (mimeType != null && mimeType.startsWith("video")) {
            long length = Media.getDuration(target); // DURATION

            new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-media-servers-video")
                    .setAction("android-ui-download")
                    .setLabel(uri)
                    .setValue(length)
                    .build()
                    .send();

        } else if (mimeType != null && mimeType.startsWith("image")) {
            new Tracking.Builder(DivXMobileApp.getContext())
                    .setCategory("android-ui-media-servers-photos")
                    .setAction("android-ui-download")
                    .setLabel(uri)
                    .setValue(target.getSize()) // SIZE
                    .build()
                    .send();
        }
        // The download starts after tracking, whatever the mime type.
        new DownloadMediaResource(downloader).execute(target);
    }

    /**
     * Clears the stored file status for the given tag when its status is 1 or -1.
     *
     * @param trackingTag
     */
    private void clearItem(int trackingTag) {
        // clear the status of a processed file
        int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
        // Only finished or failed entries are cleared. Any other status, such as one still in
        // progress, is kept.
        if (status == Media.FileStatus.COMPLETE ||
                status == Media.FileStatus.ERROR) {

            DivXMobileApp.getInstance().clearFileStatus(trackingTag);
        }
    }

    /**
     * Handle click events on items in the recyclerview: opens folders, and shows
     * the action sheet for media files.
     *
     * @param view  {@link View} that got clicked.
     */
    public void onItemClick(View view, int adapterPos) {

        // Stored first, so the play and cast commands can find this row later.
        mSelectedItemIndex = adapterPos;

        MediaCursor mediaCursor = (MediaCursor) mAdapter.getItemAt(adapterPos);

        // get the dms item from the provider
        Dms dms = DmsProvider.getInstance().getCurrentDms();
        // A null device means the server can't be reached, so the click only shows an error and
        // does not navigate.
        Device device = DmsProvider.getInstance().getDeviceFromDms(dms); // host
        if (device == null) {

            // Posts an error alert with just an OK button. Nothing else changes except the stored
            // selection index.
            EventBus.getInstance().post(new AlertDialogEvent(-1,
                    getContext().getString(R.string.dialog_title_error),
                    getContext().getString(R.string.dialog_message_media_server_not_reachable),
                    null,
                    getContext().getString(R.string.button_ok), true));

        } else {

            // check if the DMS item is a folder or a file
            if (mediaCursor.isContainer()) {

                // update the id for the new directory in the server
                dms.navStackPush(mediaCursor.getId());

                // launch the DmsMediaScanner
                Intent service = new Intent(getContext(), DmsMediaScanner.class);
                // The folder id was pushed just above, so the scanner receives the Dms with its
                // new stack top; transition() must follow it, because the new fragment reads that
                // same top.
                service.putExtra(DmsMediaScanner.EXTRA_DMS, dms);
                getContext().startService(service);

                // transition to the browse for the server
                transition();

            } else {

                // If we reach here, it's a MEDIA FILE. Show a bottom sheet with the
                // commands to act upon it.

                // build a new model that contains DMS File data
                MediaElement elem = MediaElement.createForDmsFile(mediaCursor);
                // Final so the action sheet listener can hand this one resource to whichever
                // command is picked.
                final MediaElementResource wrapper = new MediaElementResource(elem);

                // A non-empty local URL marks a file already downloaded; the URL's hashCode is the
                // tag passed to clearItem.
                if (elem.getLocalUrl() != null && !elem.getLocalUrl().isEmpty()) {
                    // File has been downloaded to device.
                    clearItem(elem.getLocalUrl().hashCode());
                }

                // A new sheet is built for each click, holding the shared command list.
                ActionSheet bottomSheet = new ActionSheet(getActivity());
                bottomSheet.addItems(mCommandList);

                bottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
                    @Override
                    public void onItemClicked(ListItem listItem) {
                        final ActionSheetCommandListItem item = (ActionSheetCommandListItem) listItem;
                        // Items with no command are ignored. The command receives the wrapper
                        // built for this click.
                        if (item.getCommand() != null) {
                            item.getCommand().execute(wrapper);
                        }
                    }
                });

                bottomSheet.show();
            }
        }
    }

    /**
     * Long presses are forwarded here by ListViewHolder and ignored.
     */
    @Override
    public void onItemLongPress(View view, int position) {
        // DO NOTHING
    }

    @Override
    public void dismissActionSheet() {
    }

    /**
     * Restarts the loader when a media database broadcast reports an insert, while the fragment is
     * attached.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after detach are dropped, since initLoader needs the activity.
            if (isAdded()) {
                try {
                    Set<String> categories = intent.getCategories();

                    // An intent with no categories is logged and ignored.
                    if (categories == null) {
                        Log.e(TAG, "MediaSessionReceiver.onReceive: intent categories can't be null");

                    } else {
                        for (String category : intent.getCategories()) {

                            if (LocalBroadcaster.CATEGORY_MEDIA_DATABASE.equals(category)) {
                                // Received notification from LocalBroadcaster.
                                int event = intent.getIntExtra(LocalBroadcaster.EXTRA_MEDIA_DATABASE_EVENT, -1);
                                switch (event) {
                                    case Media.DatabaseEvent.INSERT:
                                        initLoader();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged and swallowed, so a failed reload cannot crash
                    // broadcast delivery.
                    Log.e(TAG, "MediaSessionReceiver.onReceive: caught exception: ", e);
                }
            }
        }
    }

    /**
     * Cursor adapter that builds list or grid view holders from the DMS browse layouts. Both route
     * clicks to the fragment unless multi-select is on.
     */
    private class MediaAdapter extends MediaCursorAdapter {

        public MediaAdapter(Context context, RecyclerItemGestureListener.OnGestureEvent ongesturelistener) {
            super(context, ongesturelistener);
        }

        /**
         * ** OVERRIDDEN: MediaCursorAdapter *****************************************************
         */

        /**
         * Creates a list view holder that is attached to the tree.
         *
         * @param parent Parent {@link ViewGroup} view group for the parent.
         * @return RecyclerView.ViewHolder The view holder for this adapter.
         */
        @Override
        protected MediaCursorAdapter.ViewHolder createListViewHolder(ViewGroup parent) {
            // attachToRoot is false, because the RecyclerView attaches holder views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_dms_browse, parent, false);
            return new MediaAdapter.ListViewHolder(view);
        }

        /**
         * Creates a grid view holder that is attached to the tree.
         *
         * @param parent Parent {@link ViewGroup} view group for the parent.
         * @return RecyclerView.ViewHolder The view holder for this adapter.
         */
        @Override
        protected MediaCursorAdapter.ViewHolder createGridViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_dms_browse, parent, false);
            return new MediaAdapter.GridViewHolder(view);
        }

        /**
         * CLASS: ListViewHolder. Encapsulates a media item when listed in a ListView.
         */
        public class ListViewHolder extends MediaCursorAdapter.ViewHolder {

            /**
             * Public-facing row parts: thumbnail, two text lines and a download indicator image
             * with its background.
             */
            final ImageView mThumbnail;
            final TextView mTitle;
            final TextView mSubtitle;
            final ImageView mIndicatorImageBackground;
            final ImageView mIndicatorImage;

            /**
             * Selection overlays for multi-select, hidden for folders.
             */
            private final FrameLayout mSelectorOverlay;
            private final ImageView mSelectorUnselected;

            /**
             * Constructor.
             *
             * @param itemView  View for this holder.
             */
            public ListViewHolder(View itemView) {
                super(itemView);

                mThumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                mTitle = (TextView)itemView.findViewById(R.id.line1_textview);
                mSubtitle = (TextView)itemView.findViewById(R.id.line2_textview);

                mIndicatorImageBackground = (ImageView)itemView.findViewById(R.id.dms_animated_progress_background_imageview);
                mIndicatorImage = (ImageView)itemView.findViewById(R.id.dms_animated_progress_imageview);
                // The indicator gets the system download icon once here; bindView hides it and its
                // background on each bind.
                mIndicatorImage.setImageResource(android.R.drawable.stat_sys_download);

                mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.list_selector_overlay);
                mSelectorUnselected = (ImageView)itemView.findViewById(R.id.list_selector_unselected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is looked up from the clicked view at click time, so it
                        // matches the current data even if rows moved after binding.
                        if (getRecyclerView() != null) {
                            int adapterPos = getRecyclerView().getChildAdapterPosition(v);
                            if (adapterPos != RecyclerView.NO_POSITION) {

                                // In multi-select mode only file rows toggle; clicks on folders
                                // change nothing, though the row is still redrawn.
                                if (mMultiSelectState.isEnabled()) {

                                    // You can only add items in a mutli-select operation. You can't
                                    // add a folder, or edit one if it's opened.
                                    MediaCursor item = (MediaCursor) mAdapter.getItemAt(adapterPos);
                                    if (item != null && !item.isContainer()) {
                                        mMultiSelectState.toggleSelection(adapterPos);
                                    }

                                } else {
                                    // Outside multi-select the click goes to the gesture listener
                                    // given to the adapter, which is this fragment's onItemClick.
                                    mGestureEventListener.onItemClick(v, adapterPos);
                                }

                                // Redraws the row so bindView can refresh the selection overlays.
                                notifyItemChanged(adapterPos);
                            }
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Forward the long press to the gesture listener.

                        if (getRecyclerView() != null) {
                            int adapterPos = getRecyclerView().getChildAdapterPosition(v);
                            if (adapterPos != RecyclerView.NO_POSITION) {
                                // Returns true even with no position, so the long press never
                                // turns into a click as well.
                                mGestureEventListener.onItemLongPress(v, adapterPos);
                            }
                        }
                        return true;
                    }
                });
            }

            @Override
            public void bindView(MediaCursor cursor, int position) {

                // Reset on each bind because recycled holders may carry state from an earlier row.
                mIndicatorImageBackground.setVisibility(View.GONE);
                mIndicatorImage.setVisibility(View.GONE);

                if (cursor.isContainer()) {
                    // Folder icon
                    mIndicatorImageBackground.setVisibility(View.GONE);
                    mIndicatorImage.setVisibility(View.GONE);
                    // Folders always show the fixed folder image, with no remote thumbnail.
                    Picasso.with(DivXMobileApp.getContext()).load(R.drawable.ic_folder_60x60).into(mThumbnail);

                    // Item is folder. Selection not allowed.
                    mSelectorOverlay.setVisibility(View.GONE);
                    mSelectorUnselected.setVisibility(View.GONE);
                } else {
                    // Thumbnail
                    int defaultThumbnail = (cursor.isVideo()) ? R.drawable.ic_video_60x60 : R.drawable.ic_picture_60x60;
                    // Files load their thumbnail from the cursor's URL, cropped to fit; a video or
                    // picture icon is shown until it arrives.
                    Picasso.with(DivXMobileApp.getContext())
                            .load(cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver()))
                            .fit().centerCrop()
                            .placeholder(defaultThumbnail).into(mThumbnail);
                    // The empty selector shows for every file while multi-select is on, and the
                    // overlay only for selected positions.
                    mSelectorUnselected.setVisibility((mMultiSelectState.isEnabled()) ? View.VISIBLE : View.GONE);
                    mSelectorOverlay.setVisibility((mMultiSelectState.isSelected(position)) ? View.VISIBLE : View.GONE);
                }

                mTitle.setText(cursor.getTitle());
                // The second line shows the cursor's duration text.
                mSubtitle.setText(cursor.getDuration());
            }
        }

        // ******************************************************************************************

        /**
         * CLASS: GridViewHolder. Encapsulates a media item when listed in a GridView.
         */
        public class GridViewHolder extends MediaCursorAdapter.ViewHolder {
            /**
             * Grid cells show a thumbnail, a title on a background panel, and the multi-select
             * overlays.
             */
            private final ImageView mThumbnail;
            private final TextView mTitle;
            private final View mTitleBackgroundPanel;
            private final FrameLayout mSelectorOverlay;
            private final ImageView mSelectorUnselected;

            /**
             * Constructor.
             *
             * @param itemView  View for this holder.
             */
            public GridViewHolder(View itemView) {
                super(itemView);

                mThumbnail = (ImageView)itemView.findViewById(R.id.dms_gridview_thumbnail_imageview);
                mTitle = (TextView)itemView.findViewById(R.id.dms_gridview_title_textview);
                mTitleBackgroundPanel = itemView.findViewById(R.id.dms_gridview_title_background_panel);

                mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.grid_selector_overlay);
                mSelectorUnselected = (ImageView)itemView.findViewById(R.id.grid_selector_unselected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getRecyclerView() != null) {
                            int adapterPos = getRecyclerView().getChildAdapterPosition(v);
                            if (adapterPos != RecyclerView.NO_POSITION) {

                                if (mMultiSelectState.isEnabled()) {

                                    // You can only add items in a mutli-select operation. You can't
                                    // add a folder, or edit one if it's opened.
                                    MediaCursor item = (MediaCursor)mAdapter.getItemAt(adapterPos);
                                    if (item != null && !item.isContainer()) {
                                        mMultiSelectState.toggleSelection(adapterPos);
                                    }

                                } else {
                                    mGestureEventListener.onItemClick(v, adapterPos);
                                }

                                notifyItemChanged(adapterPos);
                            }
                        }
                    }
                });
            }

            @Override
            public void bindView(MediaCursor cursor, int position) {

                // The title is set for every row. Only the two branches below touch the thumbnail
                // and the overlays.
                mTitle.setText(cursor.getTitle());

                // Now fetch the thumbnail using Picasso and fitting it into the ImageView.
                // If it fails to load, the placeholder will be used.
                if (cursor.isContainer()) {

                    Picasso.with(DivXMobileApp.getContext()).load(R.drawable.ic_folder_60x60).into(mThumbnail);
                    // Folders hide the title panel behind the title.
                    mTitleBackgroundPanel.setVisibility(View.GONE);

                    // Item is folder. Selection not allowed.
                    mSelectorUnselected.setVisibility(View.GONE);
                    mSelectorOverlay.setVisibility(View.GONE);

                } else if (Media.ItemType.DMS_FILE.getName().equals(cursor.getItemType())) {

                    // Only rows whose item type matches the DMS_FILE name get a thumbnail and
                    // selection state. The video or picture icon is the placeholder.
                    int defaultThumbnail = (cursor.isVideo()) ? R.drawable.ic_video_60x60 : R.drawable.ic_picture_60x60;
                    Picasso.with(DivXMobileApp.getContext())
                            .load(cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver()))
                            .fit().centerCrop()
                            .placeholder(defaultThumbnail)
                            .into(mThumbnail);
                    // The base adapter decides whether the title and its panel show for file
                    // cells.
                    updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);

                    // Same selection rule as the list: the empty selector while multi-select is
                    // on, and the overlay for selected positions.
                    mSelectorUnselected.setVisibility((mMultiSelectState.isEnabled()) ? View.VISIBLE : View.GONE);
                    mSelectorOverlay.setVisibility((mMultiSelectState.isSelected(position)) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}

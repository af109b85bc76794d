/*
 * Shows one Dropbox folder as a list and lets the user open subfolders or download files. onCreate
 * starts OAuth when no token is stored. The parent's onResume then initializes the client and
 * calls loadData, which fetches the account for the action bar title and free space, and lists the
 * folder at mPath into the adapter. Tapping a folder pushes a new browser for that path onto the
 * back stack, and tapping a file or confirming the multi-select action starts downloads on a
 * thread pool. The progress indicator, title, snackbars and download counter are all driven
 * through EventBus posts.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.Permissions;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.event.DownloadCounterUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxBrowser extends DropboxFragment {
    private static final String TAG = DropboxBrowser.class.getSimpleName();
    private DropboxAdapter mAdapter;

    /**
     * Number of entries in the current listing that are files rather than folders. It is reset to
     * 0 in loadData and incremented for each file as results arrive, so multi-select stays
     * disabled for a folder holding only subfolders.
     */
    private int mFileCount;

    /**
     * Dropbox path listed by this fragment, never null, because onCreate turns an absent argument
     * into the empty string. Subfolder browsers receive the folder's lowercased path.
     */
    private String mPath;

    public static final String EXTRA_PATH = "FilesActivity_Path";

    /**
     * Passes the path through the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    public static Fragment newInstance(String path){
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH, path);
        Fragment fragment = new DropboxBrowser();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView and onResume use it.
        mAdapter = new DropboxAdapter(this);

        // Assumes the fragment was built through newInstance, which always sets the arguments
        // bundle.
        String path = getArguments().getString(EXTRA_PATH);
        mPath = path == null ? "" : path;

        // If the person is not authenticated, start authentication
        if (!hasAccessToken()) {
            // Authentication finishes outside this fragment. When the user comes back,
            // DropboxFragment.onResume picks up the resulting token, stores it and loads data.
            Auth.startOAuth2Authentication(
                    getActivity(),
                    getString(R.string.dropbox_app_key));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dropbox_browser, container, false);

        // bind the recycler view
        RecyclerView recycler = (RecyclerView)root.findViewById(R.id.dropbox_files_recycler_view);
        setRecyclerView(recycler);

        // bind the empty message
        TextView emptyMessage = (TextView)root.findViewById(R.id.dropbox_empty_textview);
        setEmptyMessage(emptyMessage);
        updateEmptyMessageVisibility();

        return root;
    }

    @Override
    public void onResume() {
        // The base onResume may already start loadData; the sort flags are pushed onto the adapter
        // after that.
        super.onResume();

        if(mAdapter != null){
            mAdapter.setReverseSort(getReverseSort());
            mAdapter.setSortByDate(getSortByDate());
        }
    }

    @Override
    public void onPause() {
        // Hides the spinner when leaving, so a load still in flight does not leave it showing
        // while this screen is away.
        EventBus.getInstance().post(new HideProgressIndicatorEvent());
        super.onPause();
    }

    @Override
    protected String getClassTag() {
        return TAG;
    }

    @Override
    public void dismissActionSheet() {
        /* do nothing for dropbox */
    }

    @Override
    protected String getActionBarTitle() {
        return null;    // will get from user info
    }

    @Override
    protected void registerEventBus() {
        /* does nothing, user info loaded once */
    }

    @Override
    protected void unregisterEventBus() {
        /* does nothing, user info loaded once */
    }

    @Override
    protected void sortByName(final boolean reverseSort){
        mAdapter.sortByName(reverseSort);
        // Jumps back to the top so the list starts at the first item of the new order.
        scrollToPosition(0);
    }

    @Override
    protected void sortByDate(final boolean reverseSort){
        mAdapter.sortByDate(reverseSort);
        scrollToPosition(0);
    }

    @Override
    protected boolean canStartMutiSelect() {
        return mFileCount > 0;
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions() {
        // Download is the only multi-select action offered.
        final List<ActionSheetCommandListItem> actionItems = new ArrayList<>();
        actionItems.add(createMultiSelectDownloadCommand());
        return actionItems;
    }

    @Override
    protected ActionSheetCommandListItem createMultiSelectDownloadCommand() {
        return new MultiDownload(getString(R.string.dialog_title_confirm_download),
                getString(R.string.dialog_message_are_you_sure_download_selected_files));
    }

    @Override
    protected void onMultiSelectAction(MultiSelect selector, ActionSheetCommandListItem action) {
        // Selected positions are resolved back to items through the selector. Anything that is not
        // a DropboxListItem is dropped before the command runs.
        final List<Integer> selectedPositions = selector.getSelectedItemPositions();
        final List<DropboxListItem> selectedItems = new ArrayList<>();
        for(final Integer position : selectedPositions){
            final Object object = selector.getItemAt(position);
            if(object instanceof DropboxListItem) {
                selectedItems.add((DropboxListItem)object);
            }
        }

        // For the download action, the command is the MultiDownload item itself, which asks for
        // confirmation before downloading.
        action.getCommand().execute(selectedItems);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected String getScreenNameForTracking() {
        return "android-dropbox-browser";
    }

    @Override
    protected String getTrackingCategoryForUI() {
        return "android-ui-cloud-dropbox";
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.menu_content_views;
    }

    /**
     * Loads the signed-in account and its space usage off the main thread. The result sets the
     * action bar title and stores the remaining quota. Requires DropboxServiceHelper.init to have
     * run, since getClient throws otherwise.
     */
    private void fetchAccountInformation() {
        Log.d(TAG, "fetchAccountInformation() called");

        new GetCurrentAccountTask(DropboxServiceHelper.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(DbxUsers.FullAccount result, DbxUsers.SpaceUsage usage) {
                Log.d(TAG, "- onComplete() called with: result = [" + result + "]");

                try {
                    EventBus.getInstance().post(new SetActionBarTitleEvent(result.name.displayName));

                    // parse through the user info
                    long freeSpace = -1;
                    // freeSpace stays -1 unless the allocation is individual or team. Example:
                    // 2,000,000,000 bytes allocated with 1,500,000,000 used gives 500,000,000.
                    // Usage above the allocation gives a negative value, which is not stored.
                    if (usage.allocation.isIndividual()) {
                        freeSpace = usage.allocation.getIndividualValue().allocated - usage.used;
                    } else if (usage.allocation.isTeam()) {
                        freeSpace = usage.allocation.getTeamValue().allocated - usage.used;
                    } else if (usage.allocation.isOther()) {
                        Log.e(TAG, "fetchAccountInformation.onComplete: unknown tag value, SDK may be out of date.");
                    }

                    if(freeSpace >= 0)
                        AppPrefs.setDropboxFreeSpaceAvailable(freeSpace);

                } catch (IllegalStateException e) {
                    // Caught and logged, so a failure while reading the account or usage fields
                    // does not propagate out of the callback.
                    Log.e(TAG, "fetchAccountInformation.onComplete: caught IllegalStateException: " + (e.getMessage() != null ? e.getMessage() : ""));
                }
            }

            @Override
            public void onError(Exception e) {  // init didn't work, force log out
                Log.d(TAG, "- onError() called with: e = [" + e + "]");
                // Clearing the stored token makes hasAccessToken return false, so the next
                // browser's onCreate starts authentication again.
                AppPrefs.clearDropboxAccessToken();
            }
        }).execute();
    }

    @Override
    protected void loadData() {
        // Shown here and hidden by the listing callback on success or on error; the account fetch
        // does not touch the indicator.
        EventBus.getInstance().post(new ShowProgressIndicatorEvent());

        // display user information
        fetchAccountInformation();

        // display all files in the user Dropbox folder
        mFileCount = 0; // reset the number of file count as we repopulate the list
        // Emptied before the new request because loadData runs on every resume that has a token;
        // otherwise repeated loads would stack duplicate rows.
        mAdapter.clear();

        new ListFolderTask(DropboxServiceHelper.getClient().files, new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(DbxFiles.ListFolderResult result) {
                // Every entry becomes a list item, but only file entries raise the count that
                // enables multi-select.
                for (DbxFiles.Metadata entry : result.entries) {
                    DropboxListItem item = new DropboxListItem(entry, null);
                    if (item.isFile())
                        mFileCount++;
                    mAdapter.addItem(item);
                }
                EventBus.getInstance().post(new HideProgressIndicatorEvent());
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "onError: " + e.getMessage());
                // Reports the error only while attached, because getString needs the fragment's
                // context. A detached fragment has already passed onPause, which hid the
                // indicator.
                if (isAdded()) {
                    final String text = String.format(getString(R.string.snackbar_message_fmt_error), e.getMessage());
                    EventBus.getInstance().post(new SnackbarEvent(text));
                    EventBus.getInstance().post(new HideProgressIndicatorEvent());
                }
            }
        }).execute(mPath);
    }

    /**
     * Logs an analytics event with the file name and size, then downloads the file. Downloads run
     * on the thread pool, so several selected files can transfer at once instead of one after
     * another.
     */
    private void downloadFile(DbxFiles.FileMetadata file){
        new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-ui-cloud-dropbox")
                .setAction("android-ui-download")
                .setLabel(file.name)
                .setValue(file.size)
                .build().send();

        // download the file
        new DownloadFileTask(getActivity(), DropboxServiceHelper.getClient().files, new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                // A null result means nothing was saved, so the counter is bumped only for a file
                // actually returned.
                if(result != null){
                    EventBus.getInstance().post(new DownloadCounterUpdateEvent());
                }
            }

            @Override
            public void onError(Exception e) { /* do nothing */ }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    @Override
    public void onItemClick(View view, int position) {
        DropboxListItem item = mAdapter.getItem(position);
        DbxFiles.Metadata metadata = item.getMetadata();

        // A folder opens a new browser for its lowercased path. The new browser replaces this one
        // and goes on the back stack, so Back returns to the parent listing.
        if(metadata instanceof DbxFiles.FolderMetadata) {

            final DbxFiles.FolderMetadata folder = (DbxFiles.FolderMetadata)metadata;
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.translate_slide_in_right,   // enter forward
                            R.anim.translate_slide_out_left_100pct,         // exit forward
                            R.anim.slide_in_left,                           // enter reverse
                            R.anim.slide_out_right)                         // exit reverse
                    .replace(R.id.content_main, DropboxBrowser.newInstance(folder.pathLower)) // fragment switching
                    .addToBackStack(null)
                    .commit();
        } else if(metadata instanceof DbxFiles.FileMetadata){
            // Without external storage permission, tapping a file does nothing: no dialog appears
            // and no permission is requested.
            if(Permissions.hasExternalStoragePermission(getActivity())) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_confirm_download)
                        .setMessage(getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_download) + " " + metadata.name + "?")
                        .setIcon(R.drawable.stat_sys_download)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The user is told the download has begun before it runs in the
                                // background.
                                EventBus.getInstance().post(new SnackbarEvent(getActivity().getString(R.string.message_prefix_downloading) + metadata.name));

                                // download the file
                                downloadFile((DbxFiles.FileMetadata)metadata);
                            }
                        })
                        .setCancelable(true)
                        .create();

                dialog.show();
            }
        }
    }

    @Override
    public void onItemLongPress(View view, int position) {
        /* do nothing for dropbox */
    }

    /**
     * Multi-select download action that is both the action-sheet entry and its own command.
     * getCommand returns this, so onMultiSelectAction ends up in execute with the selected items.
     */
    private class MultiDownload extends ActionSheetCommandListItem implements Command<List<DropboxListItem>>{
        final private String mPromptTitle;
        final private String mPromptMessage;

        public MultiDownload(String promptTitle, String promptMessage) {
            super(R.mipmap.ic_cloud_download_white_24dp,
                    DivXMobileApp.getContext().getString(R.string.action_download),
                    null);

            mPromptTitle = promptTitle;
            mPromptMessage = promptMessage;
        }

        @Override
        public Command getCommand() {
            return this;
        }

        @Override
        public boolean execute(final List<DropboxListItem> target) {
            // Asks for confirmation first. Cancel leaves the selection as it is. Download posts a
            // snackbar, starts one download per selected item and ends multi-select.
            new AlertDialog.Builder(getActivity())
                    .setIcon(getActionIconResId())
                    .setTitle(mPromptTitle)
                    .setMessage(mPromptMessage)
                    .setIcon(R.drawable.stat_sys_download)
                    .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EventBus.getInstance().post(new SnackbarEvent(getString(R.string.message_downloading_selected_files)));
                            for (DropboxListItem item : target) {
                                downloadFile((DbxFiles.FileMetadata)item.getMetadata());
                            }
                            multiSelectEnd();
                        }})
                    .setNegativeButton(R.string.button_cancel, null)
                    .setCancelable(true).create().show();

            // Returns true as soon as the dialog is shown, before the user has answered.
            return true;
        }
    }
}

/*
 * Lists the images, videos and folders under one Drive folder and lets the user open subfolders or
 * download files. Each instance is built with a Drive query string. On every resume it applies the
 * sort settings to the adapter, then fetches all pages of matching files on a background task and
 * fills the adapter. Progress, snackbars and title changes go out as event-bus posts rather than
 * direct UI calls. Tapping a folder pushes a new instance whose query lists that folder's
 * children, while tapping a file, or multi-selecting files, asks for confirmation before starting
 * one download task per file.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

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

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.Permissions;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.media.RecyclerFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser extends RecyclerFragment {
    private static final String TAG = FileBrowser.class.getSimpleName();

    /**
     * Query for the top level of the drive: items not in the trash whose MIME type is an image, a
     * video or a folder. onItemClick builds the same filter with a folder id in place of 'root'.
     */
    public static final String ROOT_QUERY = "'root' in parents and trashed != true and " +
        "(mimeType contains 'image/' or mimeType contains 'video/' or mimeType = " +
        "'application/vnd.google-apps.folder')";

    private FileAdapter mAdapter;

    private GoogleServiceHelper mGoogleServiceHelper;

    private String mQuery;

    /**
     * Number of non-folder items found by the last fetch. It is reset to zero at the start of each
     * fetch and read by canStartMutiSelect, so a folder holding only subfolders does not allow
     * multi-select.
     */
    private int mFileCount;

    /**
     * Stores the query in the arguments under "query", where onCreate reads it back; an instance
     * created any other way fails in onCreate.
     */
    public static FileBrowser newInstance(String query) {
        FileBrowser fragment = new FileBrowser();

        final Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new FileAdapter(this);

        mQuery = getArguments().getString("query");
        // A missing query stops creation here, since every fetch passes mQuery straight to setQ.
        if (mQuery == null)
            throw new IllegalArgumentException("encountered null query string");

        // The helper is bound to the hosting activity; choosing an account only updates the action
        // bar title, and cancelling does nothing.
        mGoogleServiceHelper = new GoogleServiceHelper(getActivity(), new GoogleServiceHelper.Delegate() {
            @Override
            public void didSelectAccount(String accountName) {
                EventBus.getInstance().post(new SetActionBarTitleEvent(accountName));
            }

            @Override
            public void didCancelAccountSelection() {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_google_drive_browser, container, false);

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.google_drive_files_recycler_view);
        setRecyclerView(recyclerView);

        final TextView emptyMessage = (TextView) rootView.findViewById(R.id.google_drive_empty_textview);
        setEmptyMessage(emptyMessage);

        updateEmptyMessageVisibility();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Display a progress indicator; it is dismissed when pausing.
        showLoadingDialog();

        // Ensure FileAdapters are set up properly...
        if (mAdapter != null) {
            mAdapter.setReverseSort(getReverseSort());
            mAdapter.setSortByDate(getSortByDate());
        }

        // Ensure we have loaded our adapter data.
        // Do this AFTER correctly sorting the FileAdapter.
        if (mGoogleServiceHelper.isGooglePlayServicesAvailable()) {
            // refreshResults may open the account chooser or show an offline snackbar instead of
            // fetching.
            refreshResults(mQuery);
        } else {
            // Without Play Services nothing is fetched; only this snackbar explains why.
            showSnackbar(getActivity().getString(R.string.message_google_play_services_required));
        }

        // Display the account name as our ActionBar title until we have the user customizable name.
        EventBus.getInstance().post(new SetActionBarTitleEvent(mGoogleServiceHelper.getSelectedAccountName()));

        // Retrieve the user's customizable account name.
        new GoogleServiceHelper.GetAboutTask(mGoogleServiceHelper.getDriveService(), new GoogleServiceHelper.GetAboutTask.ResultCallback() {
            @Override
            public void onSuccess(String userName) {
                // The user's display name replaces the account name posted as the title just
                // above.
                EventBus.getInstance().post(new SetActionBarTitleEvent(userName));
            }

            @Override
            public void onFail(int code, String message) {
                Log.d(TAG, "failed to get account user name...using email address: " + message);
                // On failure the title falls back to the selected account name.
                EventBus.getInstance().post(new SetActionBarTitleEvent(mGoogleServiceHelper.getSelectedAccountName()));
            }
        }).execute();
    }

    @Override
    public void onPause() {
        // Hiding the indicator here pairs with showLoadingDialog in onResume.
        hideLoadingDialog();
        super.onPause();
    }

    @Override
    public void dismissActionSheet() {
    }

    @Override
    protected String getClassTag() {
        return TAG;
    }

    @Override
    protected String getActionBarTitle() {
        // No fixed title; the title is set through SetActionBarTitleEvent posts from onResume and
        // the account delegate.
        return null;
    }

    @Override
    protected String getScreenNameForTracking() {
        return "android-google-drive-browser";
    }

    @Override
    protected String getTrackingCategoryForUI() {
        return "android-ui-cloud-googledrive";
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
        // Registers this fragment instance itself, so unregisterEventBus must remove the same
        // instance.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void sortByName(boolean reverseSort) {
        mAdapter.sortByName(reverseSort);
        // After resorting, jump to the first row so the list is seen from the start of its new
        // order.
        scrollToPosition(0);
    }

    @Override
    protected void sortByDate(boolean reverseSort) {
        mAdapter.sortByDate(reverseSort);
        scrollToPosition(0);
    }

    @Override
    protected boolean canStartMutiSelect() {
        // Multi-select is allowed only when the last fetch counted at least one non-folder item.
        return mFileCount > 0;
    }

    @Override
    protected List<ActionSheetCommandListItem> getMultiSelectActions() {
        final List<ActionSheetCommandListItem> actionItems = new ArrayList<>();

        // Download is the only multi-select action offered.
        actionItems.add(createMultiSelectDownloadCommand());

        return actionItems;
    }

    private void showSnackbar(final String message) {
        EventBus.getInstance().post(new SnackbarEvent(message));
    }

    private void refreshResults(final String query) {
        // With no account chosen the chooser opens instead of a fetch; nothing in this class
        // fetches until onResume calls refreshResults again.
        if (mGoogleServiceHelper.getSelectedAccountName() == null) {
            mGoogleServiceHelper.chooseAccount();
        } else {
            if (mGoogleServiceHelper.isDeviceOnline()) {
                showLoadingDialog();
                new MakeRequestTask(new RequestResult() {
                    @Override
                    public void onComplete(final List<File> output) {
                        // Results are appended to the adapter that onPreExecute cleared, so a
                        // refresh replaces the list rather than extending it; isAdded keeps a
                        // detached fragment from being touched.
                        if (output != null && isAdded()) {
                            mAdapter.addAll(output);
                        }
                    }
                }).execute(query);
            } else {
                showSnackbar("No network connection available.");
            }
        }
    }

    /**
     * Hands a finished fetch's file list back on the main thread.
     */
    public interface RequestResult {
        void onComplete(List<File> output);
    }

    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<String, Void, List<File>> {

        /**
         * Exception caught in doInBackground, read in onCancelled to pick how the failure is
         * reported.
         */
        private Exception mLastError = null;

        private final RequestResult mRequestResult;

        public MakeRequestTask(final RequestResult callback) {
            mRequestResult = callback;
        }

        /**
         * Background task to call Drive API.
         */
        @Override
        protected List<File> doInBackground(String... params) {
            List<File> result = null;

            try {
                result = getDataFromApi(params[0]);
            } catch (Exception e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, where the
                // stored error chooses the recovery path.
                mLastError = e;
                cancel(true);
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Fetch the files matching the given query.
         *
         * @return List of files, or an empty list if no files found.
         * @throws java.io.IOException
         */
        private List<File> getDataFromApi(String query) throws IOException {
            // Collects every page: each list call returns one page and a nextPageToken, and the
            // loop repeats with that token until it is null. For example, a first page of 100
            // items with 3 folders and a second of 20 items with none gives 120 files and
            // mFileCount 117.
            List<File> fileInfo = new ArrayList<>();

            // get a count for the number of files so we can render accordingly
            mFileCount = 0;

            // A null token asks for the first page.
            String pageToken = null;
            do {
                FileList result = mGoogleServiceHelper.getDriveService().files().list()
                    .setQ(query)
                    .setPageToken(pageToken).execute();

                fileInfo.addAll(result.getItems());

                for (File file: result.getItems()) {
                    // Folders are listed but not counted toward mFileCount.
                    if (!GoogleDriveUtils.fileIsFolder(file))
                        mFileCount++;
                }

                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            return fileInfo;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the old list is emptied even when the
            // fetch then fails.
            mAdapter.clear();
        }

        @Override
        protected void onPostExecute(List<File> output) {
            // Dismiss the loading dialog.
            if (isAdded()) {
                // If the fragment has detached, the indicator is not hidden here and the results
                // are dropped.
                hideLoadingDialog();
                mRequestResult.onComplete(output);
            }
        }

        @Override
        protected void onCancelled() {
            if (isAdded()) {
                hideLoadingDialog();
                if (mLastError != null) {
                    // A Play Services problem shows the helper's availability dialog for the
                    // reported status code.
                    if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                        mGoogleServiceHelper.showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
                    } else if (mLastError instanceof UserRecoverableAuthIOException) {
                        // An auth error that the user can resolve is passed to the helper to
                        // request authorization.
                        mGoogleServiceHelper.requestAuthorization((UserRecoverableAuthIOException) mLastError);
                    } else {
                        // Any other error is shown as a snackbar with its message inserted into
                        // the format string.
                        final String fmt = getString(R.string.snackbar_message_fmt_the_following_error_occurred);
                        final String text = String.format(fmt, mLastError.getMessage());
                        showSnackbar(text);
                    }
                } else {
                    // A cancel with no stored error was not caused by a failed request, so only a
                    // generic canceled message is shown.
                    showSnackbar(getString(R.string.snackbar_message_request_canceled));
                }
            }
        }

    }

    @Override
    public void onItemClick(final View view, final int position) {
        try {
            final File file = mAdapter.getItem(position);
            if (GoogleDriveUtils.fileIsFolder(file)) {
                // Same filter as ROOT_QUERY, scoped to the tapped folder's id.
                final String query = "'" + file.getId() + "' in parents and trashed != true and " +
                    "(mimeType contains 'image/' or mimeType contains 'video/' or mimeType = " +
                    "'application/vnd.google-apps.folder')";
                final Fragment fragment = FileBrowser.newInstance(query);
                // The class name is used as the fragment tag, so every nested browser shares one
                // tag.
                final String name = fragment.getClass().getName();
                // replace plus addToBackStack lets Back return to the parent folder; the four
                // animations are, in order, enter, exit, pop enter and pop exit.
                getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                        R.anim.translate_slide_in_right, R.anim.translate_slide_out_left_100pct,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.content_main, fragment, name).addToBackStack(null).commit();
            } else {
                // Files get the download prompt only when external storage permission is already
                // granted; otherwise the tap does nothing here.
                if (Permissions.hasExternalStoragePermission(getActivity())) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_confirm_download)
                        .setMessage(getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_download) + "\n" + file.getTitle())
                        .setIcon(R.drawable.stat_sys_download)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final SnackbarEvent snackbarEvent = new SnackbarEvent(getActivity().getString(R.string.message_prefix_downloading) + file.getTitle());
                                EventBus.getInstance().post(snackbarEvent);
                                downloadFile(file);
                            }
                        })
                        .setCancelable(true).create();
                    dialog.show();
                }
            }
        } catch (Exception e) {
            // Any exception while handling a tap is rethrown unchecked, so it surfaces as a crash
            // rather than being swallowed.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemLongPress(final View view, final int position) {
    }

    @Override
    protected ActionSheetCommandListItem createMultiSelectDownloadCommand() {
        return new MultiDownload(
            getString(R.string.dialog_title_confirm_download),
            getString(R.string.dialog_message_are_you_sure_download_selected_files));
    }

    @Override
    protected void onMultiSelectAction(final MultiSelect selector, final ActionSheetCommandListItem action) {
        // Maps selected positions to items, keeps only Drive files, and hands that list to the
        // action's command; for MultiDownload this opens the confirmation dialog.
        final List<Integer> selectedPositions = selector.getSelectedItemPositions();
        final List<File> selectedItems = new ArrayList<>();
        for (Integer position : selectedPositions) {
            final Object object = selector.getItemAt(position);
            if (object instanceof File) {
                selectedItems.add((File) object);
            }
        }
        action.getCommand().execute(selectedItems);
    }

    /**
     * Action-sheet item that is also its own command: execute asks for confirmation, then
     * downloads each file and ends multi-select.
     */
    private class MultiDownload extends ActionSheetCommandListItem implements Command<List<File>> {
        private final String mPromptTitle;
        private final String mPromptMessage;

        public MultiDownload(final String promptTitle, final String promptMessage) {
            super(R.mipmap.ic_cloud_download_white_24dp, DivXMobileApp.getContext().getString(R.string.action_download), null);
            mPromptTitle = promptTitle;
            mPromptMessage = promptMessage;
        }

        @Override
        public Command getCommand() {
            return this;
        }

        @Override
        public boolean execute(final List<File> target) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(getActionIconResId())
                .setTitle(mPromptTitle)
                .setMessage(mPromptMessage)
                .setIcon(R.drawable.stat_sys_download)
                .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getInstance()
                            .post(new SnackbarEvent(getString(R.string.message_downloading_selected_files)));
                        for (File file : target) {
                            downloadFile(file);
                        }
                        // Multi-select ends only after the user confirms; cancelling leaves the
                        // selection in place.
                        multiSelectEnd();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true).create();
            dialog.show();

            // Returns true as soon as the dialog is shown, before the user decides.
            return true;
        }
    }

    private void downloadFile(final File file) {
        Log.d(getClass().getSimpleName(), "downloadFile() called with: file = [" + file + "] \n **** " + file.getTitle());

        // Each download is reported to analytics with the original file name as label and the file
        // size as value.
        new Tracking.Builder(DivXMobileApp.getContext())
            .setCategory("android-ui-cloud-googledrive")
            .setAction("android-ui-download")
            .setLabel(file.getOriginalFilename())
            .setValue(file.getFileSize())
            .build().send();

        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of queuing behind other
        // AsyncTasks on the default serial executor, which also keeps the list fetch from waiting
        // on downloads.
        new DownloadFileTask(
            getActivity(),
            mGoogleServiceHelper.getDriveService(),
            new DownloadFileTask.Callback() {
                @Override
                public void onDownloadComplete(java.io.File result) {
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                }
            })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    /**
     * Showing and hiding the progress indicator are both bus events handled outside this fragment.
     */
    private void showLoadingDialog() {
        EventBus.getInstance().post(new ShowProgressIndicatorEvent());
    }

    private void hideLoadingDialog() {
        EventBus.getInstance().post(new HideProgressIndicatorEvent());
    }
}

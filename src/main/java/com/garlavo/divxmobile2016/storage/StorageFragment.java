/*
 * Shows a list of two cloud storage services, Dropbox and Google Drive, each marked as connected
 * or tap to connect, and opens the matching browser fragment when a row is tapped. onCreate builds
 * the Google helper, whose delegate handles the outcome of the account picker. onCreateView binds
 * the shared item list to an adapter, and onResume rebuilds that list so the connection state is
 * current each time the screen returns. Google Drive taps pass through account-link and network
 * checks, and may start the account picker. The fragment is registered on the event bus only
 * between onResume and onPause.
 */
package com.garlavo.divxmobile2016.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.ListAdapter;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.storage.dropbox.DropboxBrowser;
import com.garlavo.divxmobile2016.storage.dropbox.DropboxServiceHelper;
import com.garlavo.divxmobile2016.storage.googledrive.FileBrowser;
import com.garlavo.divxmobile2016.storage.googledrive.GoogleServiceHelper;
import com.garlavo.divxmobile2016.upload.FileUploadService;

import java.util.ArrayList;
import java.util.List;

public class StorageFragment extends Fragment {
    private static final String TAG = StorageFragment.class.getSimpleName();

    /**
     * Backing list shared by reference with mListAdapter; populateList changes it in place and
     * then notifies the adapter.
     */
    protected List<ListItem> mListItems;
    protected ListAdapter mListAdapter;
    protected ListView mListView;

    private GoogleServiceHelper mGoogleServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the cloud
        // storage menu would not appear.
        setHasOptionsMenu(true);

        // Created here rather than in onCreateView so that the adapter built there can wrap this
        // same list instance.
        mListItems = new ArrayList<>();

        // The delegate receives the outcome of chooseAccount: a chosen account goes straight to
        // the Drive browser, and a cancel raises a sign-in error dialog.
        mGoogleServiceHelper = new GoogleServiceHelper(getActivity(), new GoogleServiceHelper.Delegate() {
            @Override
            public void didSelectAccount(String accountName) {
                transitionToGoogleDrive();
            }

            @Override
            public void didCancelAccountSelection() {
                // Posting is wrapped in runOnUiThread so that the dialog event is delivered from
                // the UI thread.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().post(
                                new AlertDialogEvent(
                                        R.drawable.common_google_signin_btn_icon_dark,
                                        getString(R.string.dialog_title_sign_in_error),
                                        getString(R.string.dialog_message_you_must_select_an_account_to_continue)));

                    }
                });
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        // The adapter holds mListItems itself, so later clears and adds in populateList show up
        // once notifyDataSetChanged is called.
        mListAdapter = new ListAdapter(getActivity(), R.layout.listview_item_storage, mListItems);

        mListView = (ListView) rootView.findViewById(R.id.storage_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row comes from populateList, which adds only StorageListItem instances
                // whose data is a ServiceTag, so both casts hold.
                StorageListItem listItem = (StorageListItem) parent.getAdapter().getItem(position);
                FileUploadService.ServiceTag tag = (FileUploadService.ServiceTag) listItem.getData();

                // Dropbox opens its browser at once with an empty path argument; no connection or
                // network check is made on this branch.
                if (tag.equals(FileUploadService.ServiceTag.DROPBOX)) {
                    String tag1 = DropboxBrowser.class.getSimpleName();
                    // Replaces the main content with slide animations and records the transaction
                    // on the back stack under the browser's class name, so Back returns to this
                    // list.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction().setCustomAnimations(R.anim.translate_slide_in_right,
                            R.anim.translate_slide_out_left_100pct, R.anim.slide_in_left,
                            R.anim.slide_out_right).replace(R.id.content_main, DropboxBrowser.newInstance(""), tag1)
                            .addToBackStack(tag1).commit();
                } else if (tag.equals(FileUploadService.ServiceTag.GOOGLE_DRIVE)) {
                    // There are three outcomes: linked and online opens Drive, linked but offline
                    // shows a snackbar, and not linked starts the account picker.
                    if (mGoogleServiceHelper.isAccountLinked()) {
                        if (mGoogleServiceHelper.isDeviceOnline()) {
                            transitionToGoogleDrive();
                        } else {
                            EventBus.getInstance().post(new SnackbarEvent("No network connection available."));
                        }
                    } else {
                        // The picker's outcome reaches the delegate set up in onCreate:
                        // didSelectAccount opens Drive, and didCancelAccountSelection shows the
                        // error dialog.
                        mGoogleServiceHelper.chooseAccount(StorageFragment.this);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Reached both from a tap on an already linked account and from the delegate after a new
     * account is picked.
     */
    private void transitionToGoogleDrive() {
        String tag = FileBrowser.class.getSimpleName();
        // Drive query: items whose parent is the root folder and that are not in the trash,
        // limited to images, videos and folders, so only media and navigable folders are listed.
        Fragment fileBrowserFragment = FileBrowser.newInstance(
                "'root' in parents and trashed != true and " +
                "(mimeType contains 'image/' or mimeType contains 'video/' or " +
                "mimeType = 'application/vnd.google-apps.folder')");
        // Uses the same animations as the Dropbox path, but the back stack entry has no name.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.translate_slide_in_right,
                        R.anim.translate_slide_out_left_100pct,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.content_main, fileBrowserFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Rebuilds both rows from scratch; each subtitle reflects the service's link state at the
     * moment of the call.
     */
    private void populateList() {
        // Clearing first keeps repeated onResume calls from adding duplicate rows.
        mListItems.clear();

        mListItems.add(
                new StorageListItem(R.drawable.dropbox_android,
                        getString(R.string.dropbox_display_name),
                        DropboxServiceHelper.hasAccessToken() ? getString(R.string.storage_connected) :
                                getString(R.string.storage_tap_to_connect),
                        FileUploadService.ServiceTag.DROPBOX
                ));

        mListItems.add(
                new StorageListItem(R.drawable.google_drive_128,
                        getString(R.string.google_drive_display_name),
                        mGoogleServiceHelper.isAccountLinked() ? getString(R.string.storage_connected) :
                                getString(R.string.storage_tap_to_connect),
                        FileUploadService.ServiceTag.GOOGLE_DRIVE
                ));

        // Required because the list was changed directly, behind the adapter's back.
        mListAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();
        Tracking.sendScreenName("android-cloud-storage");
        // Paired with the unregister in onPause, so the fragment receives bus events only while it
        // is resumed.
        EventBus.getInstance().register(this);
        // Repopulating on every resume picks up link state that changed while the fragment was not
        // visible.
        populateList();
        // The action bar title is set through the bus instead of by calling the activity directly.
        EventBus.getInstance().post(new SetActionBarTitleEvent(getString(R.string.main_drawer_cloud_storage)));

    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cloud_storage, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is routed to the activity's Back handling.
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // The Google helper gets the first chance at the result; the superclass handler runs only
        // when the helper is null or returns false.
        if (mGoogleServiceHelper == null || !mGoogleServiceHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}

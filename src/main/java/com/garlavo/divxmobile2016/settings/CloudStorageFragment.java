/*
 * Settings screen that links and unlinks Dropbox and Google Drive accounts and shows each link
 * state in its preference summary. A tap on either preference starts a sign-in flow or asks to
 * disconnect. Dropbox sign-in finishes outside this screen, so onResume picks up the resulting
 * token, stores it, and runs GetCurrentAccountTask to fetch the account email and remaining space,
 * clearing the token if that lookup fails. Google account choices come back through
 * GoogleServiceHelper, which onActivityResult feeds and which reports to the delegate built in
 * onCreate. The fragment is registered with the EventBus between onStart and onStop.
 */
package com.garlavo.divxmobile2016.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.MenuItem;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxUsers;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.storage.dropbox.DropboxServiceHelper;
import com.garlavo.divxmobile2016.storage.dropbox.GetCurrentAccountTask;
import com.garlavo.divxmobile2016.storage.googledrive.GoogleServiceHelper;

/**
 * The Cloud Storage settings screen
 */
public class CloudStorageFragment extends PreferenceFragmentCompat {

    private static final String TAG = CloudStorageFragment.class.getSimpleName();

    /**
     * A new task is created on each onResume that finds a usable token. The field stays null until
     * then, which onPause checks before cancelling.
     */
    private GetCurrentAccountTask mGetCurrentAccountTask;
    private GoogleServiceHelper mGoogleServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Preference screen XML defining the cloud storage options
        addPreferencesFromResource(R.xml.pref_cloud_storage);

        // Both keys must exist in that XML, because the listeners below are attached directly to
        // the results.
        Preference dropboxPref = findPreference(getString(R.string.pref_cloud_storage_account_dropbox));
        Preference googleDrivePref = findPreference(getString(R.string.pref_cloud_storage_account_google_drive));

        // A selected account retitles the action bar with its name and shows the name in the
        // summary. A cancelled selection leaves everything unchanged.
        mGoogleServiceHelper = new GoogleServiceHelper(getActivity(), new GoogleServiceHelper.Delegate() {
            @Override
            public void didSelectAccount(String accountName) {

                EventBus.getInstance().post(new SetActionBarTitleEvent(accountName));

                updateGoogleDriveSummary(accountName);
            }

            @Override
            public void didCancelAccountSelection() {

            }
        });

        dropboxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String accessToken = AppPrefs.getDropboxAccessToken();
                // A stored token means the account is linked, so a tap offers to disconnect.
                // Otherwise the Dropbox sign-in flow starts, and its token is read back only in
                // onResume when the user returns.
                if (accessToken != null) {
                    disconnectFromDropboxWithPrompt();
                } else {
                    Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));
                }
                // Returning false leaves the tap unconsumed, so the Preference's default click
                // handling still runs.
                return false;
            }

        });

        googleDrivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checks run in order. Play services must be present. A linked account is
                // disconnected only while online. An unlinked account opens the chooser, with this
                // fragment receiving its result.
                if (mGoogleServiceHelper.isGooglePlayServicesAvailable()) {

                    if (mGoogleServiceHelper.isAccountLinked()) {
                        if (mGoogleServiceHelper.isDeviceOnline()) {
                            disconnectFromGoogleDriveWithPrompt();
                        } else {
                            showSnackbar(
                                    getString(R.string.snackbar_message_no_network_connection_available));
                        }
                    } else {
                        mGoogleServiceHelper.chooseAccount(CloudStorageFragment.this);
                    }
                } else {
                    showSnackbar(getActivity().getString(R.string.message_google_play_services_required));
                }

                return false;
            }

        });

    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        // The action-bar home item acts as back, and every other item goes to the superclass.
        if (itemId == android.R.id.home) {
            // Handle taps on the back button in the action bar
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started, and onStop unregisters before
        // calling super.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.sendScreenName("android-settings-cloud-storage");

        // If the user has completed Dropbox authorization flow, and we have not prev connected, connect now
        if (resolveAccountLink()) {
            AppPrefs.getDropboxAccessToken();

            // Only retrieve account name if we have a handle to a valid DBX Client
            if (DropboxServiceHelper.hasAccessToken()) {
                // The task uses the client that DropboxServiceHelper holds after
                // resolveAccountLink has initialised it.
                mGetCurrentAccountTask = new GetCurrentAccountTask(DropboxServiceHelper.getClient(), new GetCurrentAccountTask.Callback() {
                    @Override
                    public void onComplete(DbxUsers.FullAccount result, DbxUsers.SpaceUsage spaceUsage) {
                        Log.d(TAG, "- onComplete() called with: " + "result = [" + result + "]");

                        updateDropboxSummary(result.email);

                        // Calculate space available
                        long allocationTotal = spaceUsage.allocation.getIndividualValue().allocated;
                        // Free space is the individual allocation minus the bytes used:
                        // 2,147,483,648 allocated and 536,870,912 used stores 1,610,612,736.
                        long availableSpace = allocationTotal - spaceUsage.used;
                        AppPrefs.setDropboxFreeSpaceAvailable(availableSpace);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "- onError() called with: " + "e = [" + e + "]");

                        // Any error signals that we are no longer authorized to access DBX - clear cached token
                        updateDropboxSummary(null);
                        // Clearing through AppPrefs also drops the SDK's copy, so the next
                        // resolveAccountLink finds no token and the summary stays on "tap to
                        // connect".
                        AppPrefs.clearDropboxAccessToken();
                    }
                });
                mGetCurrentAccountTask.execute();
            }
        }

        // Load cached info - display last obtained account, if available
        String account = mGoogleServiceHelper.getSelectedAccountName();
        // This runs whether or not Dropbox resolved. A null name shows the "tap to connect" text.
        updateGoogleDriveSummary(account);
    }

    @Override
    public void onPause() {

        if (mGetCurrentAccountTask != null) {
            // Stops a lookup still in flight when the screen leaves the foreground, allowing
            // interruption; the next onResume starts a new one.
            mGetCurrentAccountTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The helper gets the first chance at every result, such as one from its account chooser.
        // Only results it does not claim, or any that arrive while the helper is null, reach the
        // superclass.
        if (mGoogleServiceHelper == null || !mGoogleServiceHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Verify we have current access to a Dropbox account
    private boolean resolveAccountLink() {
        boolean result = false;
        // The summary is reset to "tap to connect" first, so it shows an account only after
        // GetCurrentAccountTask succeeds.
        updateDropboxSummary(null);
        String accessToken = AppPrefs.getDropboxAccessToken();
        // A stored token wins, and only without one is the token from a just-finished sign-in
        // taken and persisted. Example: on return from sign-in nothing is stored, so
        // Auth.getOAuth2Token yields the new token, which is stored, used to init the helper, and
        // reported as true. With neither source the result is false and nothing is initialised.
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                AppPrefs.storeDropboxAccessToken(accessToken);
                DropboxServiceHelper.init(accessToken);
                result = true;
            }
        } else {
            DropboxServiceHelper.init(accessToken);
            result = true;
        }
        return result;
    }

    private void updateDropboxSummary(final String accountName) {
        Preference dropboxAccountPref = findPreference(getString(R.string.pref_cloud_storage_account_dropbox));
        // A null name gives the connect prompt. Otherwise the summary joins the account-name
        // prefix, the name and the disconnect suffix with no separator, so any spacing must come
        // from the string resources.
        dropboxAccountPref.setSummary(
                (accountName == null) ? getResources().getString(R.string.pref_summary_tap_to_connect) : getResources().getString(R.string.pref_summary_account_name) + accountName + getResources().getString(R.string.pref_summary_tap_to_disconnect));
    }

    private void updateGoogleDriveSummary(final String accountName) {
        Preference driveAccountPref = findPreference(getString(R.string.pref_cloud_storage_account_google_drive));
        driveAccountPref.setSummary(
                (accountName == null) ? getResources().getString(R.string.pref_summary_tap_to_connect) : getResources().getString(R.string.pref_summary_account_name) + accountName + getResources().getString(R.string.pref_summary_tap_to_disconnect));
    }

    private void disconnectFromDropboxWithPrompt() {

        // The format string receives the Dropbox display name as its single argument.
        String message = String.format(getActivity().getString(R.string.dialog_message_fmt_are_you_sure_you_want_to_disconnect_from), getActivity().getString(R.string.dropbox_display_name));
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.dialog_title_confirm_disconnect))
                .setMessage(message)
                .setNegativeButton(getActivity().getString(R.string.button_cancel), null)
                .setPositiveButton(getActivity().getString(R.string.button_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hands token removal to DropboxServiceHelper and resets the
                        // summary. Cancel has a null listener, so it only closes the dialog.
                        DropboxServiceHelper.disableAccessToken();
                        updateDropboxSummary(null);
                    }
                })
                .create()
                .show();
    }

    private void disconnectFromGoogleDriveWithPrompt() {

        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.dialog_title_confirm_disconnect))
                .setMessage(R.string.dialog_message_are_you_sure)
                .setNegativeButton(getActivity().getString(R.string.button_cancel), null)
                .setPositiveButton(getActivity().getString(R.string.button_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming asks the helper to revoke Google access, then resets the
                        // summary once that call returns.
                        mGoogleServiceHelper.revokeAccessToken();
                        updateGoogleDriveSummary(null);
                    }
                })
                .create()
                .show();
    }


    /**
     * The snackbar is shown by whichever EventBus subscriber handles SnackbarEvent, not by this
     * fragment.
     */
    private void showSnackbar(String msg) {
        EventBus.getInstance().post(new SnackbarEvent(msg));
    }

}

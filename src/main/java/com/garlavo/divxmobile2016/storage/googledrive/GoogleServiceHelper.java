/*
 * Wraps Google Drive access for one activity: it builds an OAuth2 account credential and a Drive
 * client from the account name saved in default preferences, and it runs the account picker,
 * authorization and Play Services dialogs. Requests started from the activity register the helper
 * on the shared event bus through awaitResult. A matching ActivityResultEvent unregisters it and
 * routes to onActivityResult, which saves a picked account and tells the Delegate, or prompts
 * again after a failure. Fragment-started picks are not awaited on the bus, so their result
 * reaches this helper only if passed to onActivityResult. Two AsyncTasks keep network work off the
 * main thread: one revokes the token and clears the saved account, the other fetches the Drive
 * user name.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.ResultCode;
import com.garlavo.divxmobile2016.common.event.ActivityResultEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Arrays;

/**
 * Contains common Google Drive Service functions.
 */
public class GoogleServiceHelper {
    private static final String TAG = GoogleServiceHelper.class.getSimpleName();

    /**
     * Full Drive scope; the array is turned into the scope list the credential requests tokens
     * for.
     */
    private final static String[] SCOPES = {DriveScopes.DRIVE};
    /**
     * Preference key read by the constructor and isAccountLinked, written by onActivityResult and
     * cleared by revokeAccessToken; an absent value means no linked account.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";

    private final Activity mActivity;
    private final Drive mService;
    private final GoogleAccountCredential mCredential;

    private final Delegate mDelegate;

    /** On the bus while a request started from mActivity waits for its result. */
    private boolean mAwaitingResult;

    /**
     * The three codes are contiguous from 1000 to 1002, and activityResultEvent relies on that to
     * filter results with a single range check.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    /**
     * Both callbacks come only from onActivityResult for the account picker; the delegate may be
     * null, in which case the outcome is only stored.
     */
    public interface Delegate {
        void didSelectAccount(String accountName);
        void didCancelAccountSelection();
    }

    public GoogleServiceHelper(Activity activity, Delegate delegate) {
        mActivity = activity;
        mDelegate = delegate;

        // The account name is kept in the app's default preferences, so every screen and the
        // upload service read the same one. With no saved name, the credential starts with no account until chooseAccount
        // completes.
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        // Exponential backoff lets the credential retry token fetches that fail with retryable
        // errors instead of failing at once.
        mCredential = GoogleAccountCredential.usingOAuth2(
                DivXMobileApp.getContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The client holds this same credential object, so a later setSelectedAccountName changes
        // the account used by every following Drive call without rebuilding the client.
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName(DivXMobileApp.getContext().getString(R.string.app_name))
                .build();
    }

    public GoogleAccountCredential getCredential() {
        return mCredential;
    }

    public Drive getDriveService() {
        return mService;
    }

    public void chooseAccount() {
        // Registering before launching ensures the helper is listening when MainActivity posts the
        // picker result.
        awaitResult();
        mActivity.startActivityForResult(
                mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * A missing picker activity surfaces as ActivityNotFoundException, which is reported to the
     * user as a snackbar instead of crashing.
     */
    public void chooseAccount(Fragment fragment) {
        try {
            fragment.startActivityForResult(
                    mCredential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
        } catch (ActivityNotFoundException e) {
            EventBus.getInstance().post(
                    new SnackbarEvent(mActivity.getString(R.string.snackbar_messge_google_play_services_not_available)));
        }
    }

    public String getSelectedAccountName() {
        return mCredential.getSelectedAccountName();
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    public boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // A recoverable status, such as an outdated Play Services, shows a dialog and still
        // returns false; any other non-success status returns false with no dialog.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS ) {
            return false;
        }
        return true;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                mActivity, REQUEST_GOOGLE_PLAY_SERVICES);
        // Registering before showing the dialog lets the dialog's result come back through the bus
        // and trigger a re-check.
        awaitResult();
        dialog.show();
    }

    /**
     * Check whether the device is currently connected to the internet.
     *
     * @return true if connected. false otherwise.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * The exception carries the consent-screen intent that lets the user grant the Drive scope to
     * the app.
     */
    public void requestAuthorization(UserRecoverableAuthIOException lastError) {
        awaitResult();
        mActivity.startActivityForResult(
                lastError.getIntent(),
                GoogleServiceHelper.REQUEST_AUTHORIZATION);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                handled = true;
                // A picker result that is OK but lacks extras or an account name is dropped, and
                // neither delegate callback runs; result codes other than OK and CANCELED are also
                // ignored.
                if (resultCode == Activity.RESULT_OK &&
                        data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The credential is updated before the name is persisted, so Drive calls
                        // made from the delegate callback already use the new account; apply
                        // writes to disk asynchronously.
                        mCredential.setSelectedAccountName(accountName);
                        SharedPreferences settings =
                                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();

                        if (mDelegate != null) {
                            mDelegate.didSelectAccount(accountName);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (mDelegate != null) {
                        mDelegate.didCancelAccountSelection();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                handled = true;
                // A refused authorization restarts the account picker, which registers the helper
                // on the bus again.
                if (resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                handled = true;
                if (resultCode != Activity.RESULT_OK) {
                    // Re-checking after a failed fix may show the dialog again, so the user is
                    // prompted until the problem is solved or becomes unrecoverable.
                    isGooglePlayServicesAvailable();
                }
                break;
        }
        return handled;
    }

    private void awaitResult() {
        if (!mAwaitingResult) {
            mAwaitingResult = true;
            EventBus.getInstance().register(this);
        }
    }

    /**
     * Requests started from the activity (not from a fragment) report to MainActivity, which posts
     * their results on the bus.
     */
    @Subscribe
    public void activityResultEvent(ActivityResultEvent event) {
        // For example, code 1001 falls within 1000 to 1002 and is handled, while an unrelated code
        // such as 42 is ignored and the helper stays registered.
        if (event.mRequestCode >= REQUEST_ACCOUNT_PICKER && event.mRequestCode <= REQUEST_GOOGLE_PLAY_SERVICES) {
            // The flag is cleared and the helper unregistered before dispatching, because
            // onActivityResult may call chooseAccount; with the flag still set, awaitResult would
            // skip registering and the later unregister would leave nothing listening.
            mAwaitingResult = false;
            EventBus.getInstance().unregister(this);
            onActivityResult(event.mRequestCode, event.mResultCode, event.mData);
        }
    }

    public void revokeAccessToken() {
        // The callback ignores its GeneralResult, so the saved account is cleared whether or not
        // the revocation succeeded.
        RevokeAccessTokenTask revokeAccessTokenTask = new RevokeAccessTokenTask(
                new CallbackResult<GeneralResult>() {
                    @Override
                    public void callback(GeneralResult arg) {
                        SharedPreferences settings =
                                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
                        // Storing null through an editor removes the key, so isAccountLinked
                        // returns false afterwards; commit writes synchronously on the main
                        // thread.
                        settings.edit().putString(PREF_ACCOUNT_NAME, null).commit();
                        mCredential.setSelectedAccountName(null);
                    }
                }
        );
        revokeAccessTokenTask.execute();
    }

    public boolean isAccountLinked() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        return settings.getString(PREF_ACCOUNT_NAME, null) != null;
    }

    private class RevokeAccessTokenTask extends AsyncTask<Void, Void, Boolean> {

        private final CallbackResult<GeneralResult> mResult;
        private Exception mLastError;

        public RevokeAccessTokenTask(CallbackResult<GeneralResult> result) {
            mResult = result;
        }

        /**
         * Background task that revokes the current OAuth access token.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // getToken blocks on the network and can throw GoogleAuthException, which is why
                // this runs in doInBackground; a null token means there is nothing to revoke, and
                // that still counts as success.
                String accessToken = mCredential.getToken();
                if (accessToken != null) {
                    OkHttpClient client = new OkHttpClient();
                    // The token is sent to Google's public OAuth revocation endpoint as a query
                    // parameter.
                    Request request = new Request.Builder()
                            .url("https://accounts.google.com/o/oauth2/revoke?token=" +
                                    accessToken)
                            .build();

                    Response response = client.newCall(request).execute();
                    // A non-2xx reply is turned into an IOException so it is logged and reported
                    // the same way as a network failure.
                    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response.code());
                } else {
                    Log.d(TAG, "token is null, nothing to invalidate.");
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: caught exception", e);
                mLastError = e;
                return Boolean.valueOf(false);
            } catch (GoogleAuthException e) {
                Log.e(TAG, "doInBackground: caught exception", e);
                mLastError = e;
                return Boolean.valueOf(false);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: caught exception", e);
                mLastError = e;
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mResult != null) {
                // Fully qualified: inside an AsyncTask, Status resolves to AsyncTask.Status
                if(success == Boolean.valueOf(true)) {
                    mResult.callback(new GeneralResult(new com.garlavo.divxmobile2016.common.Status(ResultCode.OK, "Success"), null));
                } else {
                    // The error text comes from the stored exception's message, which may be null.
                    mResult.callback(new GeneralResult(new com.garlavo.divxmobile2016.common.Status(ResultCode.ERROR, mLastError.getMessage()), null));
                }
            }
        }
    }

    /**
     * Call About.Get to check the current user logged in.
     */
    public static class GetAboutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Static and given its Drive client by the caller, so the task keeps no reference to a
         * helper or its activity.
         */
        private final Drive mService;
        private final ResultCallback mResult;
        private Exception mLastError;
        private About mAbout;

        public interface ResultCallback {
            void onSuccess(String userName);
            void onFail(int retCode, String errMsg);
        }

        /**
         * Constructor.
         *
         * @param drive Drive service
         */
        public GetAboutTask(Drive drive, ResultCallback result) {
            mService = drive;
            mResult = result;
        }

        /**
         * Background task to call Drive API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Returns the About resource for whichever account the client's credential has
                // selected.
                mAbout = mService.about().get().execute();

                Log.d(TAG, "current user name: " + mAbout.getName());
            } catch (IOException e) {
                Log.d(TAG, "GetAboutTask.doInBackground() caught excpetion " + e.getMessage());
                mLastError = e;
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(true);
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {

            // On failure the callback runs only when both the callback and the stored exception
            // are present; the same cached-instance identity check as above applies.
            if(bSuccess == Boolean.valueOf(true)) {

                if(mResult != null){
                    mResult.onSuccess(mAbout.getName());
                }

            } else if(mResult != null && mLastError != null) {

                // The return code is always -1, so callers can tell failures apart only by the
                // message.
                mResult.onFail(-1, mLastError.getMessage());
            }
        }
    }
}

package com.garlavo.divxmobile2016;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garlavo.divxmobile2016.common.util.Util;

/**
 * A helper class for handling of run time permissions
 */
public final class Permissions {

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_GET_ACCOUNTS = 2;

    /**
     * Controls how the rationale is shown when the platform asks for one. NONE shows nothing and
     * requests nothing in that case.
     */
    public enum RationaleType { NONE, DIALOG, SNACKBAR }

    /** Null constructor not used */
    private Permissions() { }

    /**
     * The dialog cannot be cancelled, so the user must choose OK (which runs onOk) or Cancel
     * (which does nothing more).
     */
    private static void showReasonAlert(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok, onOk)
            .setNegativeButton(R.string.button_cancel, null)
            .create().show();
    }

    /**
     * Check and request for External Storage Permission (Write External Storage and Read External Storage)
     *
     * Permissions are:
     *      android.permission.WRITE_EXTERNAL_STORAGE
     *      android.permission.READ_EXTERNAL_STORAGE
     *
     * @return PackageManager.PERMISSION_GRANTED (0) if Permission has been granted
     * @return PackageManager.PERMISSION_DENIED (-1) if Permission has not been granted
     */
    public  static int checkExternalStoragePermission(final Activity activity, final RationaleType rationaleType) {
        // Starts as denied, so a null or finishing activity returns denied without calling any
        // permission API.
        int permission = PackageManager.PERMISSION_DENIED;

        if (activity == null || activity.isFinishing()) {
            return permission;
        }

        // Check permission
        permission = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        int readPermission = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");

        // Both permissions must be granted. If either is missing, both are requested together.
        if ( permission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            // Only WRITE_EXTERNAL_STORAGE decides whether a rationale is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                if (rationaleType == RationaleType.SNACKBAR) {
                    // Expects the activity layout to contain a view with id fab to anchor the
                    // snackbar.
                    FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
                    Snackbar snackbar = Snackbar.make(fab, R.string.rationale_external_storage_permission, Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_ok, new View.OnClickListener() {
                                // Requests from whichever activity is current when the action is
                                // tapped, which is not necessarily the one passed in.
                                @Override
                                public void onClick(View v) {
                                    // Request permission
                                    ActivityCompat.requestPermissions(DivXMobileApp.getInstance().getCurrentActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"}, REQUEST_WRITE_EXTERNAL_STORAGE);
                                }
                            });
                    snackbar.getView().setBackgroundColor(Color.parseColor(activity.getString(R.string.snackbar_background)));
                    // make the view a little bigger for long messages
                    snackbar.getView().getLayoutParams().height = (int) Util.convertDpUnitsToPixelUnits(100);
                    TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    if(textView != null) {
                        textView.setMaxLines(3);
                        textView.setTextColor(Color.WHITE);
                    }
                    snackbar.show();
                }
                // Show Dialog
                else if (rationaleType == RationaleType.DIALOG) {
                    showReasonAlert(activity, activity.getString(R.string.dialog_title_account_access_permission), activity.getString(R.string.rationale_external_storage_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request permission
                            ActivityCompat.requestPermissions(DivXMobileApp.getInstance().getCurrentActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"}, REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    });
                }

            }
            else {
                // Request permission
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"} , REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        // Returns granted only if both permissions were granted on entry. A request started above
        // resolves later through the activity's permission result callback with
        // REQUEST_WRITE_EXTERNAL_STORAGE.
        if (readPermission == PackageManager.PERMISSION_GRANTED && permission == PackageManager.PERMISSION_GRANTED) {
            return permission;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Check and request for Account Access Permission (Get Accounts)
     *
     * Permissions are:
     *      android.permission.GET_ACCOUNTS
     *
     * @return PackageManager.PERMISSION_GRANTED (0) if Permission has been granted
     * @return PackageManager.PERMISSION_DENIED (-1) if Permission has not been granted
     */
    public static int checkGetAccountsPermission(final Activity activity) {
        int permission = PackageManager.PERMISSION_DENIED;

        if (activity == null || activity.isFinishing()) {
            return permission;
        }

        // Check permission
        permission = ContextCompat.checkSelfPermission(activity, "android.permission.GET_ACCOUNTS");

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // A dialog is always used here, since this method takes no rationale type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.GET_ACCOUNTS")) {
                // Show Dialog
                showReasonAlert(activity, activity.getString(R.string.dialog_title_account_access_permission), activity.getString(R.string.rationale_get_accounts_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request permission
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.GET_ACCOUNTS"}, REQUEST_GET_ACCOUNTS);
                    }
                });
            }
            else {
                // Request permission
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.GET_ACCOUNTS"}, REQUEST_GET_ACCOUNTS);
            }
        }

        // Returns the status on entry. A request just started does not change it.
        return permission;
    }

    /**
     * Has External Storage Permission (Write External Storage and Read External Storage)
     *
     * Permissions are:
     *      android.permission.WRITE_EXTERNAL_STORAGE
     *      android.permission.READ_EXTERNAL_STORAGE
     *
     * @return true if Permission has been granted
     * @return false if Permission has not been granted
     */
    public static boolean hasExternalStoragePermission(final Activity activity) {
        // Calling this overload can show a snackbar or start a permission request, not just query
        // the state.
        return checkExternalStoragePermission(activity, RationaleType.SNACKBAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Has External Storage Permission (Write External Storage and Read External Storage)
     *
     * Permissions are:
     *      android.permission.WRITE_EXTERNAL_STORAGE
     *      android.permission.READ_EXTERNAL_STORAGE
     *
     * @return true if Permission has been granted
     * @return false if Permission has not been granted
     */
    public static boolean hasExternalStoragePermission(Activity activity, RationaleType rationaleType) {
        return checkExternalStoragePermission(activity, rationaleType) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Has Account Access Permission (Get Accounts)
     *
     * Permissions are:
     *      android.permission.GET_ACCOUNTS
     *
     * @return true if Permission has been granted
     * @return false if Permission has not been granted
     */
    public static boolean hasGetAccountPermission(Activity activity) {
        return checkGetAccountsPermission(activity) == PackageManager.PERMISSION_GRANTED;
    }
};

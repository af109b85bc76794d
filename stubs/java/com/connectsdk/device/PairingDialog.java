/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the code the TV shows and hands it to the device.
 */
public class PairingDialog {
    private final Activity mActivity;
    private final ConnectableDevice mDevice;

    public PairingDialog(Activity activity, ConnectableDevice device) {
        mActivity = activity;
        mDevice = device;
    }

    public AlertDialog getPairingDialog(String title) {
        final EditText input = new EditText(mActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDevice.sendPairingKey(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDevice.disconnect();
                    }
                })
                .create();
    }
}

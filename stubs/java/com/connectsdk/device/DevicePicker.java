/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;

/**
 * A dialog listing the devices discovery has found, by friendly name.
 */
public class DevicePicker {
    private final Activity mActivity;
    private AlertDialog mDialog;

    public DevicePicker(Activity activity) {
        mActivity = activity;
    }

    public AlertDialog getPickerDialog(String title, AdapterView.OnItemClickListener listener) {
        ListView listView = new ListView(mActivity);
        // The list is a snapshot of getAllDevices() taken when the dialog is built, so devices
        // found later never show, unlike the real picker, which adds devices as discovery reports
        // them.
        listView.setAdapter(new ArrayAdapter<ConnectableDevice>(mActivity, android.R.layout.simple_list_item_1,
                DiscoveryManager.getInstance().getAllDevices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ConnectableDevice device = getItem(position);
                view.setText(device.getFriendlyName() != null ? device.getFriendlyName() : device.getModelName());
                return view;
            }
        });
        listView.setOnItemClickListener(listener);
        mDialog = new AlertDialog.Builder(mActivity).setTitle(title).setView(listView).create();
        return mDialog;
    }

    /**
     * The device was chosen: the picker closes.
     */
    public void pickDevice(ConnectableDevice device) {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }
}

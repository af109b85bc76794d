/*
 * Shows a dialog that lists media servers from a DmsProvider so the user can pick one, skip with
 * the positive button, or cancel. The list view is created once and stays registered with the
 * provider while the picker is in use. dismiss unregisters it and show registers it again, with
 * mRegistered preventing a second registration. Each show builds a new AlertDialog around the same
 * list view. A tap on a row dismisses the picker before the caller's listener receives the click.
 */
package com.garlavo.divxmobile2016.dms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.landatix.bl.provider.DmsProvider;
import com.garlavo.divxmobile2016.R;

public class DivxDmsPicker {

    private final Activity mActivity;
    private DmsListView mListView;

    private final AdapterView.OnItemClickListener mOnPickerItemClickListener;
    private final DialogInterface.OnClickListener mSkipTranscodeListener;
    private AlertDialog mAlertDialog;
    private DmsProvider mDmsProvider;
    /**
     * True while mListView is registered with mDmsProvider; show reads it to avoid registering
     * twice.
     */
    private boolean mRegistered;

    public DivxDmsPicker(Activity activity,
                         DmsProvider provider,
                         AdapterView.OnItemClickListener onPickerItemClickListener,
                         DialogInterface.OnClickListener skipTranscodeListenerEvent) {
        mActivity = activity;
        mDmsProvider = provider;
        mOnPickerItemClickListener = onPickerItemClickListener;
        mSkipTranscodeListener = skipTranscodeListenerEvent;
        mListView = new DmsListView(activity, R.layout.listview_item_dms_picker);
        // The list is registered with the provider here, and again by show() after dismiss(),
        // and is unregistered only in dismiss().
        provider.register(mListView);
        mRegistered = true;
    }

    /**
     * Builds the dialog and stores it in mAlertDialog, which dismiss later closes.
     */
    private AlertDialog getPickerDialog(final String title, final AdapterView.OnItemClickListener listener) {
        // Listview
        mListView.setDrawSelectorOnTop(true);
        mListView.setSelector(R.drawable.selector);

        // A view can belong to only one parent. The list view is reused for each new dialog, so it
        // is detached from the previous dialog first; otherwise setView would fail when the view
        // is added again.
        if (mListView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mListView.getParent()).removeView(mListView);
        }

        // Build the dialog
        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setIcon(R.drawable.ic_switch_video_white_24dp)
                .setCancelable(true)
                .setView(mListView)
                .setPositiveButton(R.string.button_skip_transcode, mSkipTranscodeListener)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    // The cancel button only closes the dialog and leaves the list registered
                    // until dismiss is called.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        // The row listener is set again on each build so it forwards to the listener passed to
        // this build.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first closes the dialog and unregisters the list before the caller
                // acts on the choice.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });

        return mAlertDialog;
    }

    /**
     * After a dismiss, registration is restored before the dialog is rebuilt, so the list receives
     * provider updates again.
     */
    public void show() {
        if (!mRegistered) {
            mDmsProvider.register(mListView);
            mRegistered = true;
        }
        AlertDialog pickerDialog =
                getPickerDialog(mActivity.getString(R.string.dialog_title_select_transcode_server),
                                mOnPickerItemClickListener);
        pickerDialog.show();
    }

    /**
     * Requires show to have run at least once, because mAlertDialog is only assigned in
     * getPickerDialog.
     */
    public void dismiss() {
        mAlertDialog.dismiss();
        mDmsProvider.unregister(mListView);
        mRegistered = false;
    }
}

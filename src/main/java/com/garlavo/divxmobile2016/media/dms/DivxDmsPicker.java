/*
 * Shows a dialog listing media servers so the user can pick one as the transcode server, or skip
 * transcoding with the positive button. The DmsListView is built and registered with the
 * DmsProvider in the constructor, so it receives server-list updates until the dialog closes; both
 * the dismiss listener and dismiss() unregister it. show() builds a new AlertDialog around that
 * same list view on each call. A tap on a row dismisses the dialog before the caller's listener
 * sees the click.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.landatix.bl.provider.DmsProvider;
import com.garlavo.divxmobile2016.R;

public class DivxDmsPicker {

    private final Activity mActivity;
    private final AdapterView.OnItemClickListener mOnPickerItemClickListener;
    private final DialogInterface.OnClickListener mSkipTranscodeListener;
    /**
     * Reassigned on every show() call; it holds the most recently built dialog.
     */
    private AlertDialog mAlertDialog;
    private DmsProvider mDmsProvider;
    private DmsListView mListView;

    public DivxDmsPicker(final Activity activity, final DmsProvider dmsProvider,
                         final AdapterView.OnItemClickListener onPickerItemClickListener,
                         final DialogInterface.OnClickListener skipTranscodeListener) {
        mActivity = activity;
        mDmsProvider = dmsProvider;
        mOnPickerItemClickListener = onPickerItemClickListener;
        mSkipTranscodeListener = skipTranscodeListener;
        mListView = new DmsListView(activity, R.layout.listview_item_dms_picker);
        // The list view gets provider updates from construction onward. Closing the dialog
        // unregisters it.
        dmsProvider.register(mListView);
    }

    private AlertDialog getPickerDialog(final String title,
                                        final AdapterView.OnItemClickListener listener) {

        // The selector is drawn above the row content, so the pressed state shows over the server
        // image.
        mListView.setDrawSelectorOnTop(true);
        mListView.setSelector(R.drawable.selector);

        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setIcon(R.drawable.ic_switch_video_white_24dp)
                .setCancelable(true)
                .setView(mListView)
                .setPositiveButton(R.string.button_skip_transcode, mSkipTranscodeListener)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    // Empty on purpose: AlertDialog dismisses itself after any button click, so
                    // Cancel only closes the dialog and fires the dismiss listener.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .create();
        // Covers closing by back press, outside touch or either button, none of which go through
        // dismiss().
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                mDmsProvider.unregister(mListView);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                // Dismissing first closes the dialog and stops list updates before the caller's
                // listener runs.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });

        return mAlertDialog;
    }

    public void show() {
        getPickerDialog(mActivity.getString(R.string.dialog_title_select_transcode_server),
                mOnPickerItemClickListener).show();
    }

    /**
     * Must follow a show() call, since mAlertDialog is null until getPickerDialog has run.
     */
    public void dismiss() {
        mAlertDialog.dismiss();
        mDmsProvider.unregister(mListView);
    }
}

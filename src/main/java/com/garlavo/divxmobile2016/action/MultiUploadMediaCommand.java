/*
 * Asks for confirmation before uploading a list of media resources. execute shows the dialog and
 * returns true right away. On upload, the click posts a snackbar, fetches an UploadPicker from the
 * Delegate, hands it the list and then notifies the Delegate. Cancel, back and outside taps close
 * the dialog without touching the Delegate.
 */
package com.garlavo.divxmobile2016.action;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.util.UploadPicker;

import java.util.List;

public class MultiUploadMediaCommand extends MediaListCommand {

    /**
     * Supplies the picker that performs the upload and receives the finish callback. Both are used
     * only from the upload button.
     */
    public interface Delegate {
        UploadPicker getUploadPicker();
        void onOperationFinished();
    }

    private final Context mContext;

    private final String mPromptTitle;

    private final String mPromptMessage;

    private final Delegate mDelegate;

    public MultiUploadMediaCommand(Context context, String promptTitle, String promptMessage,
            Delegate delegate) {
        super(R.mipmap.ic_cloud_upload_white_24dp, DivXMobileApp.getContext().getString(R.string.action_upload), null);

        mContext = context;
        mPromptTitle = promptTitle;
        mPromptMessage = promptMessage;
        mDelegate = delegate;
    }

    @Override
    public Command getCommand() {
        return this;
    }

    @Override
    public boolean execute(final List<MediaResource> target) {
        // Of the two setIcon calls, the later one, stat_sys_upload, is the icon shown.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setIcon(getActionIconResId())
                .setTitle(mPromptTitle)
                .setMessage(mPromptMessage)
                .setIcon(R.drawable.stat_sys_upload)
                .setPositiveButton(R.string.button_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getInstance().post(
                                new SnackbarEvent(mContext.getString(R.string.message_uploading_selected_files)));

                        // The picker is fetched at click time, not when the command is built, so
                        // the Delegate can supply one that did not exist at construction.
                        UploadPicker uploadPicker = mDelegate.getUploadPicker();

                        uploadPicker.upload(target);

                        mDelegate.onOperationFinished();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true)
                .create();
        dialog.show();

        return true;
    }
}

/*
 * Asks the user to confirm deleting a list of media resources, then deletes them one by one.
 * execute only builds and shows an AlertDialog and returns at once. The real work runs later from
 * the confirm listener, which calls delete, and delete tells the Delegate when its loop ends.
 * Cancelling posts a snackbar through the EventBus and never reaches the Delegate.
 */
package com.garlavo.divxmobile2016.action;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.DeleteMediaResource;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.util.List;

public class MultiDeleteMediaCommand extends MediaListCommand {

    /**
     * Callback for the owner, reached only after a confirmed delete pass and never on cancel.
     */
    public interface Delegate {
        void onOperationFinished();
    }

    private final Context mContext;

    private final String mPromptTitle;

    private final String mPromptMessage;

    private final Delegate mDelegate;

    public MultiDeleteMediaCommand(Context context, String promptTitle, String promptMessage,
            Delegate delegate) {
        // The action label is read through the application context, while mContext is kept for the
        // dialog and its strings.
        super(R.mipmap.ic_delete_white_24dp, DivXMobileApp.getContext().getString(R.string.action_delete), null);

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
        // Returns true as soon as the dialog is shown. Nothing is deleted until the user taps
        // confirm, so callers must not assume the resources are gone on return.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setIcon(getActionIconResId())
                .setTitle(mPromptTitle)
                .setMessage(mPromptMessage)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        delete(target);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EventBus.getInstance().post(
                                new SnackbarEvent(mContext.getString(R.string.snackbar_message_operation_canceled)));
                    }
                })
                .create();
        dialog.show();

        return true;
    }

    /**
     * Each resource is deleted in its own try, so a failure is logged and the rest still run. The
     * Delegate is told once at the end, even if some or all deletions failed.
     */
    private void delete(List<MediaResource> mediaResources) {
        for (MediaResource mediaResource : mediaResources) {
            try {
                DeleteMediaResource.delete(mContext, mediaResource);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "delete media resource failed, caught exception: ", e);
            }
        }
        mDelegate.onOperationFinished();
    }
}

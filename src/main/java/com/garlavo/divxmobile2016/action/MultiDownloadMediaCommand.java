/*
 * Offers to download a list of media resources behind a confirmation dialog. execute shows the
 * dialog and returns true at once. The download button posts a snackbar, hands the list to
 * download, then notifies the Delegate. Cancel, back or a touch outside only dismiss the dialog,
 * with no callback.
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
import com.garlavo.divxmobile2016.common.util.Downloader;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.util.List;

public class MultiDownloadMediaCommand extends MediaListCommand {

    public interface Delegate {
        void onOperationFinished();
    }

    private final Context mContext;

    private final String mPromptTitle;

    private final String mPromptMessage;

    private final Delegate mDelegate;

    public MultiDownloadMediaCommand(Context context, String promptTitle, String promptMessage,
            Delegate delegate) {
        super(R.mipmap.ic_cloud_download_white_24dp, DivXMobileApp.getContext().getString(R.string.action_download), null);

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
        // setIcon is called twice, and the later call with the download status icon decides which
        // icon is shown.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setIcon(getActionIconResId())
                .setTitle(mPromptTitle)
                .setMessage(mPromptMessage)
                .setIcon(R.drawable.stat_sys_download)
                .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getInstance().post(
                                new SnackbarEvent(mContext.getString(R.string.message_downloading_selected_files)));

                        download(target);

                        // Runs once download(target) has returned, on the same click, and only on
                        // the download button.
                        mDelegate.onOperationFinished();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true)
                .create();
        dialog.show();
        return true;
    }

    /**
     * Builds a fresh Downloader on the application context for each call and passes the whole list
     * to DownloadMediaResource. The method is protected, so a subclass can change how the list is
     * fetched.
     */
    protected void download(List<MediaResource> target) {
        Downloader downloader = new Downloader(DivXMobileApp.getContext());
        DownloadMediaResource downloadMediaResource = new DownloadMediaResource(downloader);

        downloadMediaResource.execute(target);
    }
}

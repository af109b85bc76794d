/*
 * Deletes a video or photo after the user confirms in a dialog, and reports the outcome through
 * snackbars and an optional CallbackResult. execute only shows the dialog, and the deletion runs
 * later in the positive-button handler, so its outcome never reaches execute's return value.
 * Deletion first tries to remove the MediaStore row whose path matches, and deletes the file from
 * disk when no row matched. Videos are also removed from the app's own media database, and a
 * delete event is broadcast when that removes a row.
 */
package com.garlavo.divxmobile2016.action;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.ResultCode;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.io.File;

public class DeleteMediaResourceCommand implements Command<MediaResource> {
    /**
     * Used for the dialog, strings and content resolver; when it is null the command does nothing
     * at all, not even a snackbar.
     */
    private final Context mContext;
    /**
     * Optional receiver of the outcome; every use checks it for null first.
     */
    private final CallbackResult<GeneralResult> mCallbackResult;


    public DeleteMediaResourceCommand(final Context context, final CallbackResult<GeneralResult> callbackResult) {

        mContext = context;
        mCallbackResult = callbackResult;
    }

    @Override
    public boolean execute(MediaResource target) {
        showConfirmDeleteAlert(target);
        // Always true, because the outcome is decided asynchronously once the dialog is answered.
        return true;
    }

    private void showConfirmDeleteAlert(final MediaResource mediaResource) {

        if (mContext != null) {
            if (mediaResource == null) {
                EventBus.getInstance().post(new SnackbarEvent(DivXMobileApp.getContext().getString(R.string.snackbar_message_invalid_media_item)));
            } else {
                // The local path is preferred over the public URL; the chosen string serves both
                // as the MediaStore DATA selection value and as the file-system path.
                final String filePath = (mediaResource.getLocalUrl() != null) ? mediaResource.getLocalUrl() : mediaResource.getPublicUrl();
                // Picks the noun for the confirm message from the mime type prefix: "video/mp4"
                // gives the video string, "image/jpeg" the photo string, and anything else the
                // generic file string.
                final String kind = (mediaResource.getMimeType().startsWith("video")) ?
                        mContext.getString(R.string.video) :
                        (mediaResource.getMimeType().startsWith("image")) ? mContext.getString(R.string.photo) : mContext.getString(R.string.file);
                // The format string takes the kind as its single argument.
                final String message = String.format(mContext.getString(R.string.message_fmt_are_sure_you_want_to_delete_this_mediakind), kind);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialog_title_confirm_delete)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Any exception from parsing or deleting is caught and shown as a
                                // snackbar, so it does not escape the dialog callback.
                                try {
                                    final String mime = mediaResource.getMimeType();

                                    // A null mime type, or one that is neither video nor image,
                                    // deletes nothing and sends no callback or snackbar.
                                    if (mime != null) {
                                        // The match is case-insensitive and by substring, so
                                        // "VIDEO/MP4" also counts as a video.
                                        if (mime.toLowerCase().contains("video/")) {
                                            deleteVideo(Uri.parse(filePath));

                                            // The app database entry is keyed by the same path,
                                            // and the delete event is broadcast only when a row
                                            // was actually removed there.
                                            if (MediaDbHelper.getInstance().deleteMediaItem(filePath) > 0) {
                                                LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.DELETE);
                                            }
                                        } else if (mime.toLowerCase().contains("image/")) {
                                            // No app-database step follows for images; only
                                            // MediaStore and the disk are touched.
                                            deleteImage(Uri.parse(filePath));

                                        }
                                    }
                                } catch (Exception e) {
                                    EventBus.getInstance().post(new SnackbarEvent("caught exception: " + e.getMessage()));
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            // Cancel reports CANCEL with a null payload, so the caller can tell an
                            // abort apart from an error.
                            public void onClick(DialogInterface dialog, int id) {
                                EventBus.getInstance().post(new SnackbarEvent(mContext.getString(R.string.snackbar_message_operation_canceled)));
                                if (mCallbackResult != null) {
                                    mCallbackResult.callback(
                                            new GeneralResult(
                                                    new Status(ResultCode.CANCEL, "delete file operation was aborted"),
                                                    null)
                                    );
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void deleteVideo(final Uri fileUri) {
        final ContentResolver resolver = mContext.getContentResolver();
        // Deletes MediaStore video rows whose DATA column equals the uri string; Uri.parse of a
        // plain path such as "/sdcard/a.mp4" gives back that same string from toString, so the
        // selection matches the stored path.
        final int rowsDeleted = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{fileUri.toString()});

        // A removed row counts as success, and the snackbar is posted before the callback is told
        // OK with the uri.
        if (rowsDeleted > 0) {
            EventBus.getInstance().post(new SnackbarEvent(mContext.getResources().getString(R.string.delete_successful_message)));
            if (mCallbackResult != null) {
                mCallbackResult.callback(
                        new GeneralResult(
                                new Status(ResultCode.OK, "Success"),
                                fileUri)
                );
            } else if (deleteFromFileSystem(fileUri)) {
                EventBus.getInstance().post(new SnackbarEvent(mContext.getResources().getString(R.string.delete_successful_message)));
                if (mCallbackResult != null) {
                    mCallbackResult.callback(
                            new GeneralResult(
                                    new Status(ResultCode.OK, "Success"),
                                    fileUri)
                    );
                }
            } else if (mCallbackResult != null) {
                mCallbackResult.callback(
                        new GeneralResult(
                                new Status(ResultCode.ERROR, "delete operation failed"),
                                fileUri)
                );
            }
        } else {
            // No MediaStore row matched, so the file on disk is deleted directly, and OK or ERROR
            // is reported by whether that worked.
            if (deleteFromFileSystem(fileUri)) {
                EventBus.getInstance().post(new SnackbarEvent(mContext.getResources().getString(R.string.delete_successful_message)));
                if (mCallbackResult != null) {
                    mCallbackResult.callback(
                            new GeneralResult(
                                    new Status(ResultCode.OK, "Success"),
                                    fileUri)
                    );
                }
            } else {
                if (mCallbackResult != null) {
                    mCallbackResult.callback(
                            new GeneralResult(
                                    new Status(ResultCode.ERROR, "delete operation failed"),
                                    fileUri)
                    );
                }
            }
        }
    }

    private void deleteImage(final Uri fileUri) {
        final ContentResolver resolver = mContext.getContentResolver();
        int rowsDeleted = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{fileUri.toString()});

        // The message starts out as success if any row was removed, and as failure otherwise.
        int msgId = (rowsDeleted > 0) ? R.string.delete_successful_message : R.string.delete_failed_message;

        // Short-circuiting keeps the disk delete from running when MediaStore already removed the
        // row; for example, with 0 rows and a file that exists and can be deleted the result is
        // success, and with 0 rows and no file it stays failed.
        if ((rowsDeleted == 0 && deleteFromFileSystem(fileUri))) {
            msgId = R.string.delete_successful_message;
        }

        // The status follows the chosen message id, so the callback and the snackbar always agree.
        if (mCallbackResult != null) {
            mCallbackResult.callback(
                    new GeneralResult(
                            (msgId == R.string.delete_successful_message) ?
                                    new Status(ResultCode.OK, "Success") :
                                    new Status(ResultCode.ERROR, "Error"),
                            fileUri)
            );
        }

        EventBus.getInstance().post(new SnackbarEvent(mContext.getResources().getString(msgId)));
    }

    private boolean deleteFromFileSystem(final Uri fileUri) {
        final java.io.File file = new java.io.File(fileUri.getPath());
        // Returns false when the file is absent or File.delete fails; neither case throws here.
        return (file.exists() && file.delete()) ? true : false;
    }
}

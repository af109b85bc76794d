/*
 * Static factories for commands shown in action sheets. createNotImplementedCommand builds a
 * placeholder that only posts a snackbar naming the command and returns false.
 * createCastPhotoCommand builds an action-sheet item whose command first checks Wi-Fi and then
 * fires the optional tracking callback. It then either casts the photo through CastImageTask when
 * a device is connected, or broadcasts a request to show the device picker as an action sheet.
 * Results go out through the event bus and the local broadcaster, not back to the caller, which
 * only gets a boolean.
 */
package com.garlavo.divxmobile2016.action;

import android.content.Context;
import android.content.Intent;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.CastImageTask;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;

public final class Actions {

    /**
     * Private constructor, because the class only holds static factories.
     */
    private Actions() {
    }

    public static Command createNotImplementedCommand() {
        // The command's argument is the text shown, so executing it with "Share" posts "Share not
        // implemented."
        return new Command<String>() {
            @Override
            public boolean execute(String command) {

                EventBus.getInstance().post(new SnackbarEvent(command + " not implemented."));
                // Returning false tells the caller that the command did not perform its action.
                return false;
            }
        };
    }

    public static ActionSheetCommandListItem createCastPhotoCommand(final OnTrackingCallback trackingCallback) {

        // Icon and label come from app resources, and the label is resolved once from the
        // application context when the item is built.
        return new ActionSheetCommandListItem(
                R.mipmap.ic_cast_white_24dp,
                DivXMobileApp.getContext().getString(R.string.action_cast),
                new Command<PhotoResource>() {
                    @Override
                    public boolean execute(PhotoResource resource) {
                        final Context context = DivXMobileApp.getContext();
                        // Without Wi-Fi an alert is posted, and nothing is tracked, cast or
                        // broadcast.
                        if (!Connectivity.isConnectedWifi(context)) {
                            EventBus.getInstance().post(new AlertDialogEvent(
                                    -1,
                                    context.getString(R.string.dialog_title_cast_devices_not_found),
                                    context.getString(R.string.dialog_message_no_wifi_no_device)));
                        } else {
                            // Tracking is optional and is sent only when Wi-Fi is present, before
                            // checking whether a device is connected.
                            if (trackingCallback != null) {
                                trackingCallback.onSendTracking(resource);
                            }

                            // With a connected device the photo goes to CastImageTask; otherwise
                            // the user is asked to pick a device, and nothing here keeps the photo
                            // for later, so the action has to be run again after connecting.
                            if (ConnectManager.getInstance().isConnected()) {
                                new CastImageTask(
                                        new CastImageTask.Delegate() {

                                            @Override
                                            public void onSuccess(PhotoResource resource) {
                                                // On success the media session plays the resource
                                                // that the task handed back, with null as the second
                                                // argument.
                                                SessionManager.getInstance().playMedia(resource, null);
                                            }

                                            @Override
                                            public void onFail(PhotoResource resource) {
                                                // A failing task that still hands back a resource
                                                // falls back to playing it directly; only a null
                                                // resource ends in the error snackbar.
                                                if (resource != null) {
                                                    // Try to play media as is if casting image fails
                                                    SessionManager.getInstance().playMedia(resource, null);
                                                } else {
                                                    EventBus.getInstance().post(new SnackbarEvent(context.getString(R.string.snackbar_message_failed_to_start_media_session)));
                                                }
                                            }
                                        }
                                ).execute(resource);
                            } else {
                                // The broadcast carries the devices category and the action-sheet
                                // picker type, so the receiver shows the device picker in that
                                // form.
                                Intent i = new Intent(LocalBroadcaster.ACTION_BROADCAST);
                                i.addCategory(LocalBroadcaster.CATEGORY_DEVICES);
                                i.putExtra(LocalBroadcaster.EXTRA_DEVICE_PICKER, ConnectManager.DevicePickerType.ACTION_SHEET);
                                LocalBroadcaster.getInstance().sendBroadcast(i);
                            }
                        }

                        // Returns true in every branch, including the no-Wi-Fi alert, so callers
                        // cannot tell from the result whether casting began.
                        return true;
                    }
                }
        );
    }

    /**
     * Lets the caller record analytics for a resource that is about to be cast; the cast command
     * passes the photo resource to it.
     */
    public interface OnTrackingCallback {
        void onSendTracking(MediaResource resource);
    }

}

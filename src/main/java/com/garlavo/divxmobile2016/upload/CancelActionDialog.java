/*
 * Builds a confirmation dialog whose Continue button asks Media to cancel an action for a tracking
 * tag and file path, while the Cancel button only dismisses it. The Builder collects the title,
 * message, path and tag, and create(action) fixes the action code for that dialog.
 */
package com.garlavo.divxmobile2016.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;

public class CancelActionDialog {

    private final int mTrackingTag;
    private final AlertDialog mAlertDialog;

    private CancelActionDialog(final Builder builder, final int action) {
        mAlertDialog = new AlertDialog.Builder(builder.mActivity)
                .setTitle(builder.mTitle)
                .setMessage(builder.mMessage)
                .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mTrackingTag is read at click time, after the constructor has finished
                        // assigning it below.
                        Media.requestCancelAction(mTrackingTag, action, builder.mFilePath);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();

        // -1 is the Builder's "no tag" default, and in that case the path's hashCode becomes the
        // tag, so a file path must be set. UploadTask falls back to the hash of the same local
        // path, so both sides agree on the tag for one path string.
        mTrackingTag = builder.mTag != -1
                ? builder.mTag
                : builder.mFilePath.hashCode();
    }

    public void show() {
        mAlertDialog.show();
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        private String mMessage;
        private String mFilePath;
        private int mTag;

        public Builder(Activity activity) {
            mActivity = activity;
            mTitle = activity.getString(R.string.dialog_title_confirm_cancel);
            mTag = -1;

        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder trackingTag(int tag) {
            mTag = tag;
            return this;
        }

        public CancelActionDialog create(int action) {
            return new CancelActionDialog(this, action);
        }
    }

}

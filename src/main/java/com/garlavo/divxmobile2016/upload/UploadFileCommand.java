/*
 * Uploads a media resource's local URL and MIME type to Google Drive or Dropbox, chosen by
 * comparing the constructor's object with the FileUploadService.ServiceTag values. Any other
 * object leaves the result false. The object must be non-null because execute calls equals on it.
 */
package com.garlavo.divxmobile2016.upload;

import android.util.Log;

import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;

public class UploadFileCommand implements Command<MediaResource> {
    private static final String TAG = UploadFileCommand.class.getSimpleName();
    private final Object mObject;

    public UploadFileCommand (Object object) {
        mObject = object;
    }

    @Override
    public boolean execute(MediaResource target) {
        Log.d(TAG, "execute() called with: target = [" + target.getLocalUrl() + "]");
        boolean result = false;
        if (mObject.equals(FileUploadService.ServiceTag.GOOGLE_DRIVE)) {
            result = Media.uploadToGoogleDrive(target.getLocalUrl(), target.getMimeType());
        } else if (mObject.equals(FileUploadService.ServiceTag.DROPBOX)) {
            result = Media.uploadToDropbox(target.getLocalUrl(), target.getMimeType());
        }
        return result;
    }
}

/*
 * Static helpers for Drive metadata: a folder test by MIME type and a call that creates a batch
 * request.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

public final class GoogleDriveUtils {
    private static final String TAG = GoogleDriveUtils.class.getSimpleName();

    /**
     * True only for the Drive folder MIME type; any exception while reading it, such as from a
     * null file, is logged and yields false.
     */
    public static boolean fileIsFolder(final File file) {
        boolean result = false;
        try {
            if ("application/vnd.google-apps.folder".equals(file.getMimeType())) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "caught exception " + e.getMessage());
        }
        return result;
    }

    public static void batchRequest(Drive service) {
        service.batch();
    }
}

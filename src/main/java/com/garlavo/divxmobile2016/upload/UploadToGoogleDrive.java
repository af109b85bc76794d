/*
 * Uploads one local file to the root folder of the signed-in Google Drive account in a single
 * insert request. call() broadcasts the start, builds a helper around the current activity, and
 * stops with an error broadcast if no account is selected. Otherwise it sends the metadata (name,
 * MIME type, root parent) together with the file content. It then broadcasts completion or an
 * error depending on the result.
 */
package com.garlavo.divxmobile2016.upload;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.ParentReference;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.storage.googledrive.GoogleServiceHelper;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Collections;

public class  UploadToGoogleDrive extends UploadTask {

    public UploadToGoogleDrive(Context context, Intent intent) {
        super(context, intent, context.getString(R.string.google_drive_display_name));
    }

    @Override
    public Void call() throws Exception {

        broadcastUploadStart();

        GoogleServiceHelper googleServiceHelper =
                new GoogleServiceHelper(DivXMobileApp.getInstance().getCurrentActivity(),null);

        if (googleServiceHelper.getCredential().getSelectedAccountName() == null) {
            String googleDriveMessage = DivXMobileApp.getContext().getString(R.string.message_account_not_available_are_you_logged_in);
            broadcastUploadError(googleDriveMessage, -1, "account not available");
        } else {

            // No percentages follow during the single insert call; this -1 is the only progress
            // value sent.
            broadcastProgress(-1);

            File body = new File(getLocalPath());
            com.google.api.services.drive.model.File remoteFileMetaData = new com.google.api.services.drive.model.File();

            remoteFileMetaData.setTitle(body.getName());
            remoteFileMetaData.setMimeType(getMimeType());
            remoteFileMetaData.setParents(
                    Collections.singletonList(new ParentReference().setId("root")));
            // The same MIME type goes into both the metadata and the uploaded content.
            FileContent mediaContent = new FileContent(getMimeType(), body);

            try {

                // The inner try exists only for ProtocolException, a subclass of IOException.
                // Catching it here keeps it away from the outer handler, so it ends the task with
                // no error or completion broadcast.
                try {
                    com.google.api.services.drive.model.File file = googleServiceHelper
                            .getDriveService()
                            .files()
                            .insert(remoteFileMetaData, mediaContent)
                            .execute();

                    // A null result is reported with the account-not-available message.
                    if (file != null) {
                        //SUCCESS
                        broadcastUploadComplete();

                    } else {
                        String failedGoogleDriveMessage = DivXMobileApp.getContext().getString(R.string.message_account_not_available);
                        broadcastUploadError(failedGoogleDriveMessage, -1, "account not available");
                    }
                } catch (ProtocolException e) {

                    // ProtocolException is deliberately ignored
                }

            } catch (IOException e) {
                e.printStackTrace();

                // The localized text is only a fallback for exceptions that carry no message.
                String errorMessage = DivXMobileApp.getContext().getString(R.string.message_error_uploading_file);
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                }
                broadcastUploadError(errorMessage, -1, errorMessage);
            } catch (Exception e) {
                // Any other exception propagates, wrapped in RuntimeException.
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}

/*
 * Uploads one local file to the root of the user's Dropbox. call() validates the target path,
 * needs a stored access token to set up the shared client, and checks space usage against the
 * allocation before sending anything. Files under 5 MiB go up in one call. Larger files go through
 * an upload session: start it, append chunks at increasing offsets while broadcasting percentages,
 * then finish with a cursor at the total byte count and the commit info. IOExceptions are reported
 * as upload errors; other failures are rethrown.
 */
package com.garlavo.divxmobile2016.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.DbxUsers;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.storage.dropbox.DropboxServiceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class UploadToDropbox extends UploadTask {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, used both as the single-call threshold and as the chunk
     * buffer size.
     */
    private static final int MULTIPART_CHUNK_SIZE = 5 * 1024 * 1024;

    public UploadToDropbox(Context context, Intent intent) {
        super(context, intent, context.getString(R.string.dropbox_display_name));
    }

    @Override
    public Void call() throws Exception {

        File uploadFile = new File(getLocalPath());
        // Only the file name is kept, so the upload always targets the account root.
        String dropboxPath = "/" + uploadFile.getName();
        // A non-null result means the path is not valid for Dropbox, and nothing is uploaded.
        String err = DbxPathV2.findError(dropboxPath);
        if (err!=null) {
            throw new IllegalStateException("invalid dropbox path");
        } else {

            String accessToken = AppPrefs.getDropboxAccessToken();

            if (accessToken == null) {
                String dropboxMessage = DivXMobileApp.getContext().getString(R.string.message_account_not_available_are_you_logged_in);
                broadcastUploadError(dropboxMessage, -1, "account not available");
            } else {

                // This must run before the getClient() calls below, which use the client built
                // from this token.
                DropboxServiceHelper.init(accessToken);

                // start
                long uploaded = 0L;
                broadcastProgress((int)uploaded);

                DbxFiles dbxFiles = DropboxServiceHelper.getClient().files;

                InputStream inputStream = new FileInputStream(getLocalPath());

                // available() on the freshly opened stream is taken as the file size for the space
                // check, the size branch and the percentages.
                long fileSz = inputStream.available();

                DbxUsers.SpaceUsage spaceUsage = DropboxServiceHelper.getClient().users.getSpaceUsage();
                long allocated = spaceUsage.allocation.getIndividualValue().allocated;

                // Example: used 9,000, file 2,000 and allocated 10,000 gives 11,000 > 10,000, so
                // the upload is refused with nothing sent.
                if ((spaceUsage.used + fileSz) > allocated) {
                    String outOfSpaceMessage = DivXMobileApp.getContext().getString(R.string.message_dropbox_out_of_storage_space);
                    broadcastUploadError(outOfSpaceMessage, -1, "out of storage space");

                } else {
                    try {
                            if (fileSz < MULTIPART_CHUNK_SIZE) {
                                DbxFiles.FileMetadata metadata = dbxFiles.uploadBuilder(dropboxPath)
                                        .run(inputStream);
                                broadcastProgress(100);
                            } else {

                                String sessionId = dbxFiles.uploadSessionStart()
                                        .finish()
                                        .sessionId;
                                long offset = 0;
                                long uploadedBytes = 0;

                                byte[] buf = new byte[MULTIPART_CHUNK_SIZE];

                                while (offset < fileSz) {
                                    // read may return fewer bytes than the buffer holds, so the
                                    // last chunk is usually short; -1 means the end of the stream.
                                    int read = inputStream.read(buf, 0, MULTIPART_CHUNK_SIZE);
                                    if (read < 0) {
                                        break;
                                    }
                                    uploadedBytes += read;

                                    // only the bytes actually read belong to this chunk
                                    ByteArrayInputStream memStream = new ByteArrayInputStream(buf, 0, read);

                                    // offset is the number of bytes the session already holds, so
                                    // each append continues where the previous one ended. Example
                                    // for a 12 MiB file: appends at 0, 5 and 10 MiB, with progress
                                    // 41, 83 and 100.
                                    dbxFiles.uploadSessionAppendBuilder(sessionId, offset)
                                            .run(memStream);

                                    memStream.close();

                                    offset += read;
                                    int progress = (int) ((uploadedBytes / (double) fileSz) * 100);
                                    broadcastProgress(progress);
                                }

                                // The cursor offset equals the total bytes appended. The commit
                                // uses overwrite mode, so an existing file at the same path is
                                // replaced.
                                DbxFiles.FileMetadata metadata = dbxFiles
                                        .uploadSessionFinishBuilder(
                                                new DbxFiles.UploadSessionCursor(sessionId, offset),
                                                new DbxFiles.CommitInfo(dropboxPath, DbxFiles.WriteMode.overwrite(),
                                                        false, new Date(System.currentTimeMillis()),false))

                                        .run(inputStream);

                                broadcastProgress(100);
                            }

                    } catch (IOException e) {
                        // e.getMessage() may be null and is passed through as it is.
                        Log.e(TAG,"caught exception: "+e.getMessage());
                        broadcastUploadError(e.getMessage(), -1, e.getMessage());

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Lists one Dropbox folder off the main thread. doInBackground keeps calling listFolderContinue
 * with the last cursor until hasMore is false. onPostExecute then passes either the merged result
 * or the stored exception to the Callback on the main thread.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a Dropbox folder in the background. The server returns the entries in pages; they are
 * merged into one result, in order, before the callback gets it on the main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, DbxFiles.ListFolderResult> {
    private static final String TAG = ListFolderTask.class.getSimpleName();

    private final DbxFiles mFiles;
    private final Callback mCallback;
    /**
     * Written on the background thread and read in onPostExecute; when it is set, onDataLoaded is
     * not called.
     */
    private Exception mException;

    public interface Callback {
        void onDataLoaded(DbxFiles.ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderTask(DbxFiles files, Callback callback) {
        mFiles = files;
        mCallback = callback;
    }

    @Override
    protected DbxFiles.ListFolderResult doInBackground(String... params) {
        try {
            DbxFiles.ListFolderResult result = mFiles.listFolder(params[0]);
            List<DbxFiles.Metadata> entries = new ArrayList<>(result.entries);
            while (result.hasMore) {
                result = mFiles.listFolderContinue(result.cursor);
                entries.addAll(result.entries);
            }
            // The merged result carries the last page's cursor and hasMore false, so callers see
            // one complete listing; for example, pages of 500 and 120 entries give one result of
            // 620.
            return new DbxFiles.ListFolderResult(entries, result.cursor, false);
        } catch (Exception e) {
            // Any exception ends here, including a call with no folder argument in params, and is
            // reported through onError.
            Log.e(TAG, "doInBackground: ", e);
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DbxFiles.ListFolderResult result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }
}

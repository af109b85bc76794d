/*
 * Fetches the signed-in account and its space usage on a background thread and reports both to a
 * callback on the main thread. Space usage is read first, and the account only if the task was not
 * cancelled in between. Any exception is kept and delivered through onError instead of onComplete.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxUsers;

public class GetCurrentAccountTask extends AsyncTask<Void, Void, DbxUsers.FullAccount> {
    private static final String TAG = GetCurrentAccountTask.class.getSimpleName();
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread when a request fails. onPostExecute checks it, and it takes
     * precedence over any result.
     */
    private Exception mException;

    private DbxUsers.SpaceUsage mSpaceUsage;


    public interface Callback {
        void onComplete(DbxUsers.FullAccount result, DbxUsers.SpaceUsage spaceUsage);

        void onError(Exception e);
    }

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected DbxUsers.FullAccount doInBackground(Void... params) {
        try {
            mSpaceUsage = mDbxClient.users.getSpaceUsage();

            if (!isCancelled()) {
                return mDbxClient.users.getCurrentAccount();
            }
        } catch (DbxException exception) {
            Log.e(TAG, "doInBackground: ", exception);
            mException = exception;
        } catch (Exception exception) {
            Log.e(TAG, "doInBackground: ", exception);
            mException = exception;
        }

        return null;
    }

    @Override
    protected void onPostExecute(DbxUsers.FullAccount result) {
        super.onPostExecute(result);

        // A cancelled task reports nothing to either callback.
        if (!isCancelled()) {
            if (mException != null) {
                mCallback.onError(mException);
            } else {
                mCallback.onComplete(result, mSpaceUsage);
            }
        }
    }
}

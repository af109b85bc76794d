/*
 * Base for Dropbox screens that brings the client up on every resume and then calls the subclass's
 * loadData. A stored token is used directly; otherwise the token from a just-finished OAuth flow
 * is stored first. When there is neither, nothing is loaded.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import com.dropbox.core.android.Auth;
import com.garlavo.divxmobile2016.media.RecyclerFragment;
import com.garlavo.divxmobile2016.settings.AppPrefs;

public abstract class DropboxFragment extends RecyclerFragment {

    @Override
    public void onResume() {
        super.onResume();

        String accessToken = AppPrefs.getDropboxAccessToken();
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token(); // token from the finished OAuth flow, if any
            if (accessToken != null) {
                AppPrefs.storeDropboxAccessToken(accessToken);
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }
    }

    private void initAndLoadData(String accessToken) {
        // init must come before loadData, because DropboxServiceHelper.getClient throws until a
        // client exists.
        DropboxServiceHelper.init(accessToken);

        // Load data only when the API is initialized
        loadData();
    }

    protected boolean hasAccessToken() {
        final String accessToken = AppPrefs.getDropboxAccessToken();
        if (accessToken != null) {
            return true;
        }
        return false;
    }

    abstract protected void loadData();
}

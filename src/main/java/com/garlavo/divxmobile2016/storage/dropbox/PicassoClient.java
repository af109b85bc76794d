/*
 * Keeps one process-wide Picasso. init builds an instance with the Dropbox thumbnail handler, and
 * until then getPicasso falls back to the default instance, so callers always get a usable
 * Picasso.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxFiles;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.squareup.picasso.Picasso;

/**
 * Holds the Picasso instance that can also load Dropbox thumbnails. Until init() is called (no
 * Dropbox account linked), getPicasso() returns the default instance, which loads everything else.
 */
public class PicassoClient {
    private static Picasso sPicasso;

    /**
     * Calling init again replaces the instance; instances already handed out keep the old handler.
     */
    public static void init(Context context, DbxFiles files) {
        sPicasso = new Picasso.Builder(context)
                .addRequestHandler(new FileThumbnailRequestHandler(files))
                .build();
    }

    public static Picasso getPicasso() {
        if (sPicasso == null) {
            return Picasso.with(DivXMobileApp.getContext());
        }
        return sPicasso;
    }
}

/*
 * Plugs Dropbox into Picasso. buildPicassoUri puts a file's lowercase path into a custom uri, and
 * canHandleRequest claims only uris with that scheme and host. load turns the path back into a
 * thumbnail request through the shared DbxFiles client.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxFiles;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load the thumbnail of a Dropbox file from a "dropbox://dropbox/<path>" uri built by
 * buildPicassoUri().
 */
public class FileThumbnailRequestHandler extends RequestHandler {
    private static final String SCHEME = "dropbox";
    private static final String HOST = "dropbox";

    private final DbxFiles mFiles;

    public FileThumbnailRequestHandler(DbxFiles files) {
        mFiles = files;
    }

    public static Uri buildPicassoUri(DbxFiles.FileMetadata file) {
        return new Uri.Builder()
                .scheme(SCHEME)
                .authority(HOST)
                .path(file.pathLower)
                .build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            // Always asks for a 64x64 JPEG, whatever size the target view has.
            DbxDownloader<DbxFiles.FileMetadata> downloader = mFiles.getThumbnailBuilder(request.uri.getPath())
                    .format(DbxFiles.ThumbnailFormat.jpeg())
                    .size(DbxFiles.ThumbnailSize.w64h64())
                    .start();
            // Picasso reads the stream and closes it.
            return new Result(downloader.body, Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // load may only throw IOException, so the Dropbox error is wrapped and reaches Picasso
            // as a failed load.
            throw new IOException(e);
        }
    }
}

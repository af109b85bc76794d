/*
 * Starts downloads of one or several media resources through the injected Downloader, passing true
 * as the second argument each time and returning true without waiting for any result.
 */
package com.garlavo.divxmobile2016.action;

import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.util.Downloader;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.util.List;

public class DownloadMediaResource implements Command<MediaResource> {

    private final Downloader mDownloader;

    public DownloadMediaResource(final Downloader downloader) {

        mDownloader = downloader;
    }

    public boolean execute(List<MediaResource> resources) {
        mDownloader.download(resources, true);
        return true;
    }

    @Override
    public boolean execute(MediaResource resource) {

        mDownloader.download(resource, true);
        return true;
    }
}

/*
 * Adapts a MediaElement to the MediaResource interface by forwarding each getter to the wrapped
 * element, renaming where the names differ: content type becomes the mime type, thumbnail URL the
 * thumb URL, and date the modification date.
 */
package com.garlavo.divxmobile2016.media;

import com.landatix.data.MediaElement;

public class MediaElementResource implements MediaResource {

    private final MediaElement mMediaElement;

    public MediaElementResource(final MediaElement mediaElement) {
        mMediaElement = mediaElement;
    }

    @Override
    public String getTitle() {
        return mMediaElement.getTitle();
    }

    @Override
    public String getMimeType() {
        return mMediaElement.getContentType();
    }

    @Override
    public String getPublicUrl() {
        return mMediaElement.getPublicUrl();
    }

    @Override
    public String getLocalUrl() {
        return mMediaElement.getLocalUrl();
    }

    @Override
    public String getThumbUrl() {
        return mMediaElement.getThumbnailUrl();
    }

    @Override
    public long getSize() {
        return mMediaElement.getSize();
    }

    @Override
    public String getDuration() {
        return mMediaElement.getDuration();
    }

    /**
     * Returns the wrapped element itself, so callers needing fields beyond MediaResource can cast
     * it back to MediaElement.
     */
    @Override
    public Object getRawResource() {
        return mMediaElement;
    }

    @Override
    public long getDateModified() {
        return mMediaElement.getDate();
    }
}

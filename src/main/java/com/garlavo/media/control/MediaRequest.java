/*
 * An immutable pair of a media url and an int type, handed to MediaControl.openMedia.
 */
package com.garlavo.media.control;

/**
 * What a controller is asked to open: the media's url (a file path, a content: uri or an http url)
 * and its type.
 */
public class MediaRequest
{
    /** A video, shown on the controller's surface. */
    public static final int TYPE_VIDEO = 1;

    private final String mUrl;

    /**
     * Only TYPE_VIDEO is defined here, and CommonVideoController hides its surface for any other
     * value.
     */
    private final int mType;

    public MediaRequest(String url, int type)
    {
        mUrl = url;
        mType = type;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public int getType()
    {
        return mType;
    }
}

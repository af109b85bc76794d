/*
 * Immutable event pairing a MediaResource with an untyped session object. Both references are
 * stored as given and returned unchanged by the getters, so receivers must know what sessionData
 * holds before casting it.
 */
package com.garlavo.divxmobile2016.media.event;

import com.garlavo.divxmobile2016.media.MediaResource;

/**
 * Event to notify view that playback has started for a specific MediaResource
 */
public class MediaSessionNowPlayingEvent {

    private final MediaResource mMediaResource;
    private final Object mSessionData;

    public MediaSessionNowPlayingEvent(final MediaResource mediaResource,
                                       final Object sessionData) {
        super();
        mMediaResource = mediaResource;
        mSessionData = sessionData;
    }

    public MediaResource getMediaResource(){
        return mMediaResource;
    }

    public Object getSessionData(){
        return mSessionData;
    }
}

package com.garlavo.divxmobile2016.media.event;

/*
 * Event to notify other views that the MediaPlayerState has changed to "playing"
 */
public class MediaSessionPlayStatePlayingEvent {
    /**
     * No payload; the event class itself is the whole message.
     */
    public MediaSessionPlayStatePlayingEvent() {
        super();
    }
}

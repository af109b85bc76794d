package com.garlavo.divxmobile2016.media.event;

/*
 Event to notify other views that the MediaPlayerState has changed to "paused"
 */
public class MediaSessionPlayStatePausedEvent {
    /**
     * No payload; the event class itself is the whole message.
     */
    public MediaSessionPlayStatePausedEvent() {
        super();
    }
}

package com.garlavo.divxmobile2016.media.event;

// Event to notify view that the MediaPlayerState has changed to "finished"
public class MediaSessionPlayStateFinishedEvent {
    /**
     * No payload; the event class itself is the whole message.
     */
    public MediaSessionPlayStateFinishedEvent() {
        super();
    }
}

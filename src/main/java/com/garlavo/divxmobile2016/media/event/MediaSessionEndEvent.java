package com.garlavo.divxmobile2016.media.event;

// Event to notify view that the session is ending.
public class MediaSessionEndEvent {
    /**
     * Carries no data; receivers react to the event type alone.
     */
    public MediaSessionEndEvent() {
        super();
    }
}

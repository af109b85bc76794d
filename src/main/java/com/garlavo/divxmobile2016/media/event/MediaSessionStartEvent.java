package com.garlavo.divxmobile2016.media.event;

// Event to notify view that the session has started.
public class MediaSessionStartEvent {
    /**
     * Carries no data; receivers react to the event type alone.
     */
    public MediaSessionStartEvent() {
        super();
    }
}

/*
 * Immutable carrier for a single long duration value, assigned once in the constructor and read
 * back through getDuration.
 */
package com.garlavo.divxmobile2016.media.event;

/**
 * Event to send total playback duration
 */
public class MediaSessionDurationEvent {

    private final long mTotalTimeDuration;

    public MediaSessionDurationEvent(final long totalTimeDuration) {
        mTotalTimeDuration = totalTimeDuration;
    }

    public long getDuration(){
        return mTotalTimeDuration;
    }
}

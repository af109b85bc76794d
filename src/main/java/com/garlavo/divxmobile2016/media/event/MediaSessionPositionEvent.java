/*
 * Immutable carrier for a long playback position, assigned once at construction and returned by
 * getPosition.
 */
package com.garlavo.divxmobile2016.media.event;

public class MediaSessionPositionEvent {
    private final long mPosition;

    public MediaSessionPositionEvent(final long position){
        mPosition = position;
    }

    public long getPosition(){
        return mPosition;
    }
}

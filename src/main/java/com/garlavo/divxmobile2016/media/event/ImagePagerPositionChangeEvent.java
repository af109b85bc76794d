/*
 * Immutable event holding one int pager position, fixed at construction and returned by
 * getPosition.
 */
package com.garlavo.divxmobile2016.media.event;

public class ImagePagerPositionChangeEvent {

    private final int mPosition;

    public ImagePagerPositionChangeEvent(final int position) {
        super();
        mPosition = position;
    }

    public int getPosition(){
        return mPosition;
    }
}

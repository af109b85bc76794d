/*
 * Event holding a single flag that tells receivers whether media controls should be shown or
 * hidden.
 */
package com.garlavo.divxmobile2016.media.event;

public class ShowMediaControlsEvent {

    private boolean mShow;

    public ShowMediaControlsEvent(boolean show){
        mShow = show;
    }

    public boolean getMediaControlsVisibility(){
        return mShow;
    }

}

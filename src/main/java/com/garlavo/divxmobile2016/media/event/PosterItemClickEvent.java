/*
 * Carries the poster item whose image was tapped; PosterFragment posts it and ImagePager's bus
 * subscriber receives it.
 */
package com.garlavo.divxmobile2016.media.event;

import com.garlavo.divxmobile2016.media.pager.PosterListItem;

public class PosterItemClickEvent {
    private final PosterListItem mPosterListItem;

    public PosterItemClickEvent(PosterListItem posterListItem) {
        mPosterListItem = posterListItem;
    }

    public PosterListItem getPosterListItem() {
        return mPosterListItem;
    }
}

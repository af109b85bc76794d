/*
 * Event object that carries a list of poster items and keeps the list reference it was given
 * rather than a copy.
 */
package com.garlavo.divxmobile2016.media.event;

import com.garlavo.divxmobile2016.media.pager.PosterListItem;

import java.util.List;

public class PostersAvailableEvent {
    private final List<PosterListItem> mPosters;

    public PostersAvailableEvent(List<PosterListItem> posters) {
        mPosters = posters;
    }

    public List<PosterListItem> getPosters() {
        return mPosters;
    }
}

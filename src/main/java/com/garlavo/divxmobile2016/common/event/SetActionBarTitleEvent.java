/*
 * Event holding one title string, stored as given.
 */
package com.garlavo.divxmobile2016.common.event;

public class SetActionBarTitleEvent {

    private final String mTitle;

    public SetActionBarTitleEvent(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}

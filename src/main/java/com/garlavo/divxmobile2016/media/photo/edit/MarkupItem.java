/*
 * Immutable entry for the markup tool list, holding an icon resource id, a display title and a
 * Command; MarkupToolsAdapter shows these and records which one was tapped.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.media.MediaResource;

public class MarkupItem {
    private final int mIconResId;
    private final String mTitle;
    private final Command mCommand;

    public MarkupItem(int iconResId, String title, Command<MediaResource> command) {
        mIconResId = iconResId;
        mTitle = title;
        mCommand = command;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Command getCommand() {
        return mCommand;
    }
}

/*
 * Base for action-sheet items that act on a list of media resources; it forwards icon, label and
 * callback to the item and leaves the list execute to subclasses.
 */
package com.garlavo.divxmobile2016.action;

import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.util.List;

public abstract class MediaListCommand extends ActionSheetCommandListItem implements Command<List<MediaResource>> {
    public MediaListCommand(int iconResId, String text, Command callback) {
        super(iconResId, text, callback);
    }

}

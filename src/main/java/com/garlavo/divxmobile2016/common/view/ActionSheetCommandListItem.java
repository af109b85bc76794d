/*
 * An action sheet row that carries a Command alongside its icon and text.
 */
package com.garlavo.divxmobile2016.common.view;

import com.garlavo.divxmobile2016.common.Command;

public class ActionSheetCommandListItem extends ActionSheetListItem {
    private final Command mCommand;

    public ActionSheetCommandListItem(String groupName) {
        super(groupName);
        // A header row gets a Command whose execute does nothing and returns false, so getCommand
        // never returns null for headers.
        mCommand = new Command() {
            @Override
            public boolean execute(Object target) {
                return false;
            }
        };
    }

    public ActionSheetCommandListItem(int iconResId, String text, Command command) {
        // Command rows pass null user data, so getData returns null for them.
        super(iconResId, text, null);
        mCommand = command;
    }

    public Command getCommand() {
        return mCommand;
    }

}

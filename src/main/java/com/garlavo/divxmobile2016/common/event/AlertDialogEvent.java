/*
 * Data for an alert dialog: icon resource, title and message, plus an optional button url and text
 * and a media-server flag. The constructors chain from fewest to most arguments, each adding its
 * own fields after the shorter one has run.
 */
package com.garlavo.divxmobile2016.common.event;

public class AlertDialogEvent {

    private final int mIconResId;
    private final String mTitle;
    private final String mMessage;
    /**
     * Null unless the five- or six-argument constructor sets it; there are no setters, so it never
     * changes after construction.
     */
    private String mUrlOnButton;
    private String mButtonText;
    /**
     * Defaults to false; only the six-argument constructor sets it.
     */
    private boolean mFromMediaServer;

    public AlertDialogEvent(int iconResId, String title, String message) {
        mIconResId = iconResId;
        mTitle = title;
        mMessage = message;
        mUrlOnButton = null;
        mButtonText = null;
        mFromMediaServer = false;
    }

    public AlertDialogEvent(int iconResId, String title, String message, String urlOnButton, String buttontext) {
        this(iconResId, title, message);
        mUrlOnButton = urlOnButton;
        mButtonText = buttontext;
    }

    public AlertDialogEvent(int iconResId, String title, String message, String urlOnButton, String buttonText,
            boolean fromMediaServer) {
        this(iconResId, title, message, urlOnButton, buttonText);
        mFromMediaServer = fromMediaServer;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUrlOnButton() {
        return mUrlOnButton;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public boolean isFromMediaServer() { return mFromMediaServer; }
}

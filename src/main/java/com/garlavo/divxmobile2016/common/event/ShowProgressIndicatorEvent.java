package com.garlavo.divxmobile2016.common.event;

/**
 * Shows the app bar progress indicator; HideProgressIndicatorEvent hides it.
 */
public class ShowProgressIndicatorEvent {
}

/*
 * Event wrapping an Android key code, fixed at construction.
 */
package com.garlavo.divxmobile2016.common.event;

import android.view.KeyEvent;

public class HardwareKeyEvent {

    private final int mKeyCode;

    public HardwareKeyEvent(int keyCode) {
        mKeyCode = keyCode;
    }

    public int getKeyCode() {
        return mKeyCode;
    }

    /**
     * Each volume check compares the stored code with the matching KeyEvent constant, so any other
     * key returns false from both.
     */
    public boolean isKeyEventVolumeUp() {
        return getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
    }

    public boolean isKeyEventVolumeDown() {
        return getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}

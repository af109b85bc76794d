/*
 * A LinearLayout that is visible only when two conditions both hold: the controller wants it
 * shown, and the bar is supported.
 */
package com.garlavo.media.control.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garlavo.media.control.VideoController;

/**
 * A row of controls over the video; CommonVideoController shows and hides it, and an unsupported
 * bar stays hidden.
 */
public class CommonControlBar extends LinearLayout implements VideoController.ControlBar
{
    private boolean mSupported = true;

    public CommonControlBar(Context context)
    {
        super(context);
    }

    public CommonControlBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setSupported(boolean supported)
    {
        mSupported = supported;
        // Keeps the bar visible only if it was visible and is still supported; turning support
        // back on does not show a hidden bar until show(true) is called.
        show(supported && getVisibility() == VISIBLE);
    }

    public void show(boolean show)
    {
        setVisibility(show && mSupported ? VISIBLE : GONE);
    }
}

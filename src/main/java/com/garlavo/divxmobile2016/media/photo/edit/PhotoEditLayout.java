/*
 * A plain FrameLayout that matters only through its type. The three constructors chain to the
 * widest one and add no behaviour, so layout, measuring and drawing are FrameLayout's own.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The photo editing area: the PhotoEditImageView fills it at (0, 0), and the sticker views are
 * added on top of it. The stickers cast their parent and layout params to FrameLayout's.
 */
public class PhotoEditLayout extends FrameLayout {
    public PhotoEditLayout(Context context) {
        this(context, null);
    }

    public PhotoEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

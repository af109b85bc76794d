/*
 * Pinch-zoomable image view for photo editing: a GestureImageView whose one- and two-argument
 * constructors chain to the three-argument one, passing null attributes and a zero default style.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.content.Context;
import android.util.AttributeSet;

import com.alexvasilkov.gestures.views.GestureImageView;

/**
 * 图片双指缩放视图
 */
public class PhotoEditImageView extends GestureImageView {
    public PhotoEditImageView(Context context) {
        this(context, null);
    }

    public PhotoEditImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

/*
 * A Picasso Transformation that shrinks oversized bitmaps by one scale factor for both sides.
 * key() encodes both limits, so results for different limits are cached apart.
 */
package com.garlavo.divxmobile2016.media.photo.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a bitmap down, keeping its aspect ratio, so that it fits in maxWidth x maxHeight. A
 * bitmap that already fits is returned as it is.
 */
public class BitmapTransform implements Transformation {
    private final int mMaxWidth;
    private final int mMaxHeight;

    public BitmapTransform(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The tighter ratio wins. A 4000x3000 source fitted into 1000x1000 gives min(0.25, 0.333)
        // = 0.25, so 1000x750.
        float scale = Math.min((float) mMaxWidth / source.getWidth(), (float) mMaxHeight / source.getHeight());
        if (scale >= 1.0f) {
            return source;
        }
        // Rounding can give 0 on very thin images, so at least 1 px is kept per side.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "BitmapTransform(" + mMaxWidth + "x" + mMaxHeight + ")";
    }
}

/*
 * A Picasso Transformation that builds a 256-entry lookup table from the subclass's curve on each
 * call, then maps every pixel's red, green and blue bytes through it. key() stays abstract, and
 * Picasso uses it to cache results apart.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Maps every colour channel through transferFunction, which takes and gives values in [0,1].
 * Alpha is kept. Subclasses give the function and the key.
 */
public abstract class TransferTransformation implements Transformation {

    protected abstract float transferFunction(float input);

    @Override
    public Bitmap transform(Bitmap source) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            // For example, a curve that squares its input maps 128 to round(0.252 * 255) = 64.
            // Results outside [0,1] are clamped to 0 or 255 in the table.
            int value = Math.round(transferFunction(i / 255f) * 255f);
            table[i] = Math.max(0, Math.min(255, value));
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | (table[(p >> 16) & 0xff] << 16)
                    | (table[(p >> 8) & 0xff] << 8)
                    | table[p & 0xff];
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // Picasso expects the source to be recycled when another bitmap is returned.
        source.recycle();
        return result;
    }
}

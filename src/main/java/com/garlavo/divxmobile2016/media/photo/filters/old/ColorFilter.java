/*
 * Base for filters defined by one ColorMatrix: subclasses supply the matrix, and apply draws the
 * source through it into a new ARGB_8888 bitmap of the same size.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public abstract class ColorFilter implements ImageFilter {
    public abstract ColorMatrix getColorMatrix();

    @Override
    public Bitmap apply(Bitmap source) {
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, paint);
        paint.setColorFilter(null);
        // The input is recycled here, so callers must not use the source after apply returns.
        source.recycle();
        return result;
    }
}

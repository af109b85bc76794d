// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES that
// Robolectric lacks: applies the filter's colour work to the bitmap's pixels on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private GPUImageFilter mFilter = new GPUImageFilter();

    /**
     * The context is unused; the library's constructor checks it for OpenGL ES 2.0 and throws
     * without it.
     */
    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size; the given bitmap is left as it was.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        mFilter.apply(pixels, width, height);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}

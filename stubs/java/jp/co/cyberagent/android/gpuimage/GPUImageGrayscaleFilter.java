// Stand-in for GPUImage's grayscale filter, on the CPU: each pixel becomes its luma, alpha kept.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    protected void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int l = clamp(luminance(pixels[i]));
            pixels[i] = Color.argb(Color.alpha(pixels[i]), l, l, l);
        }
    }
}

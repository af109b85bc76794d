// Stand-in for GPUImage's base filter: on the CPU, passes every pixel through unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageFilter {

    /**
     * Filters the ARGB pixels (row by row, width * height) in place.
     */
    protected void apply(int[] pixels, int width, int height) {
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Rec. 709 luma of a colour, 0..255.
     */
    static float luminance(int color) {
        return 0.2125f * Color.red(color) + 0.7154f * Color.green(color) + 0.0721f * Color.blue(color);
    }
}

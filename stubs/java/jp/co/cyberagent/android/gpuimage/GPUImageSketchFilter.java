// Stand-in for GPUImage's sketch filter, on the CPU: the luma's Sobel edge strength, inverted, so
// flat areas turn white and edges dark; alpha kept. Pixels past the border repeat the edge.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageSketchFilter extends GPUImageFilter {

    @Override
    protected void apply(int[] pixels, int width, int height) {
        float[] luma = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            luma[i] = luminance(pixels[i]) / 255f;
        }
        for (int y = 0; y < height; y++) {
            int up = Math.max(y - 1, 0) * width;
            int row = y * width;
            int down = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                float gx = luma[up + right] + 2 * luma[row + right] + luma[down + right]
                        - luma[up + left] - 2 * luma[row + left] - luma[down + left];
                float gy = luma[down + left] + 2 * luma[down + x] + luma[down + right]
                        - luma[up + left] - 2 * luma[up + x] - luma[up + right];
                float edge = Math.min(1f, (float) Math.sqrt(gx * gx + gy * gy));
                int v = clamp(255 * (1 - edge));
                // Alpha is kept here; the library's sketch shader writes every pixel fully opaque.
                pixels[row + x] = Color.argb(Color.alpha(pixels[row + x]), v, v, v);
            }
        }
    }
}

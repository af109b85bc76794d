// Stand-in for GPUImage's sepia filter, on the CPU: the sepia tone matrix, mixed with the original
// by the intensity (0 keeps it, 1 is full sepia, above 1 goes further), clamped to 0..255.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageSepiaFilter extends GPUImageFilter {
    private float mIntensity = 1.0f;

    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    @Override
    protected void apply(int[] pixels, int width, int height) {
        float k = mIntensity;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            // The library's sepia filter uses a different matrix, so this output will not match
            // its colours exactly.
            float sr = 0.393f * r + 0.769f * g + 0.189f * b;
            float sg = 0.349f * r + 0.686f * g + 0.168f * b;
            float sb = 0.272f * r + 0.534f * g + 0.131f * b;
            pixels[i] = Color.argb(Color.alpha(c),
                    clamp(k * sr + (1 - k) * r),
                    clamp(k * sg + (1 - k) * g),
                    clamp(k * sb + (1 - k) * b));
        }
    }
}

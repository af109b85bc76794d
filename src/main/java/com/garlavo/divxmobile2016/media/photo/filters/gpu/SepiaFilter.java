/*
 * Picasso transformation that applies a sepia tone through GPUImage, with its intensity set by a
 * single ValueAdjuster that ranges from 0 to 2.
 */
package com.garlavo.divxmobile2016.media.photo.filters.gpu;

import android.graphics.Bitmap;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.photo.filters.ImageFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

/**
 * 棕褐色过滤器
 */
public class SepiaFilter extends ImageFilter {
    /**
     * Read from string resources when the class loads, so the application context must already be
     * available.
     */
    public static final String PROP_NAME_INTENSITY = DivXMobileApp.getContext().getString(R.string.filter_prop_name_intensity);

    public SepiaFilter() {
        super(new GPUImageSepiaFilter());
        // Starts at 50 percent, which is an intensity of 1.0.
        addAdjuster(PROP_NAME_INTENSITY, 0.0f, 2.0f).setPercentage(50);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        GPUImage gpuImage = new GPUImage(DivXMobileApp.getContext());
        GPUImageSepiaFilter filter = (GPUImageSepiaFilter) getFilter();
        // The adjuster's current value is pushed into the filter on every call, so changes made
        // since the last call take effect.
        filter.setIntensity(getAdjuster(PROP_NAME_INTENSITY).getValue());
        gpuImage.setFilter(filter);
        Bitmap output = gpuImage.getBitmapWithFilterApplied(source);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Appending the intensity keeps results at different intensities apart in Picasso's cache;
        // at the default, the key is the class name followed by _1.0.
        return getClass().getName() + "_" + getAdjuster(PROP_NAME_INTENSITY).getValue();
    }
}

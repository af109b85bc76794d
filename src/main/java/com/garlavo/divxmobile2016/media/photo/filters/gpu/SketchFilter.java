/*
 * Picasso transformation that turns the image into a sketch-like drawing with GPUImage. It
 * recycles the source because a new bitmap is returned.
 */
package com.garlavo.divxmobile2016.media.photo.filters.gpu;

import android.graphics.Bitmap;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.media.photo.filters.ImageFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;

/**
 * 素描过滤器
 */
public class SketchFilter extends ImageFilter {
    public SketchFilter() {
        super(new GPUImageSketchFilter());
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A new GPUImage is created for each call, using the application context.
        GPUImage gpuImage = new GPUImage(DivXMobileApp.getContext());
        GPUImageSketchFilter filter = (GPUImageSketchFilter) getFilter();
        gpuImage.setFilter(filter);
        Bitmap output = gpuImage.getBitmapWithFilterApplied(source);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return getClass().getName();
    }
}

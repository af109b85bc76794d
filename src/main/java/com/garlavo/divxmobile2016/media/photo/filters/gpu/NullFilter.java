/*
 * Pass-through Picasso transformation that shows the original image unchanged.
 */
package com.garlavo.divxmobile2016.media.photo.filters.gpu;

import android.graphics.Bitmap;

import com.garlavo.divxmobile2016.media.photo.filters.ImageFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 用于显示原始图片（不执行任何滤镜操作）
 */
public class NullFilter extends ImageFilter {
    public NullFilter() {
        super(new GPUImageFilter());
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A mutable copy is made first because the source is recycled straight after, and a
        // recycled bitmap cannot be returned.
        Bitmap output = source.copy(source.getConfig(), true);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return getClass().getName();
    }
}

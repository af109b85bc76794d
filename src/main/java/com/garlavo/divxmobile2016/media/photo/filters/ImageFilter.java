/*
 * Base for Picasso transformations that wrap a filter object of type T and keep named
 * ValueAdjuster settings, which subclasses read in transform and key.
 */
package com.garlavo.divxmobile2016.media.photo.filters;

import com.squareup.picasso.Transformation;

import java.util.HashMap;

/**
 * 图片过滤器
 */
public abstract class ImageFilter<T> implements Transformation {
    private final T mFilter;
    private HashMap<String, ValueAdjuster> mAdjusterMap = new HashMap<>();// 属性名到调节器的映射

    public ImageFilter(T filter) {
        mFilter = filter;
    }

    public T getFilter() {
        return mFilter;
    }

    /**
     * Adding a second adjuster with the same name replaces the first in the map.
     */
    public ValueAdjuster addAdjuster(String name, float min, float max) {
        ValueAdjuster adjuster = new ValueAdjuster(name, min, max);
        mAdjusterMap.put(name, adjuster);
        return adjuster;
    }

    public ValueAdjuster getAdjuster(String name) {
        return mAdjusterMap.get(name);
    }

    /**
     * True once at least one adjuster has been added.
     */
    public boolean isAdjustable() {
        return !mAdjusterMap.isEmpty();
    }
}

/*
 * Describes an image by where it is loaded from, either a URL string or an integer resource id,
 * tagged with a Type. The constructor is private, so the two Utils factories are the only way to
 * build one, and each fills the unused field with null or 0. Equality and hash code cover all
 * three fields, so an instance can key a hash map.
 */
package com.landatix.util;

import java.io.Serializable;

/**
 * Where an image comes from: a network URL or an app resource id. Two resources are equal when
 * they name the same image, so it can key a map and travel in an intent.
 */
public class ImageResource implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        NETWORK,
        RESOURCES
    }

    private final Type mType;
    private final String mUrl;
    private final int mResId;

    private ImageResource(Type type, String url, int resId) {
        mType = type;
        mUrl = url;
        mResId = resId;
    }

    public Type getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getResId() {
        return mResId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageResource that = (ImageResource) o;
        // Two network resources with the same URL are equal because both carry resId 0, and a
        // resources resource compares its null URL through the null-safe branch.
        return mType == that.mType && mResId == that.mResId
                && (mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null);
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        result = 31 * result + mResId;
        return result;
    }

    @Override
    public String toString() {
        return mType == Type.NETWORK ? mUrl : "res:" + mResId;
    }

    public static class Utils {

        public static ImageResource createNetworkResource(String url) {
            return new ImageResource(Type.NETWORK, url, 0);
        }

        public static ImageResource createResourcesResource(int resId) {
            return new ImageResource(Type.RESOURCES, null, resId);
        }
    }
}

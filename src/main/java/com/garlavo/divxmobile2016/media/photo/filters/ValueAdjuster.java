/*
 * Maps an integer percentage linearly onto the float range min..max.
 */
package com.garlavo.divxmobile2016.media.photo.filters;

/**
 * 参数调节器
 */
public class ValueAdjuster {
    private final String mName;
    private final float mMin;
    private final float mMax;
    private int mPercentage;
    private float mValue;

    public ValueAdjuster(String name, float min, float max) {
        mName = name;
        mMin = min;
        mMax = max;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
        // For example, min 0, max 2 and 50 percent give 0 + 2 * 50 / 100 = 1.0. Percentages are
        // not clamped, and getValue returns 0 until this is first called.
        mValue = mMin + (mMax - mMin) * percentage / 100;
    }

    public float getValue() {
        return mValue;
    }

    public int getPercentage() {
        return mPercentage;
    }
}

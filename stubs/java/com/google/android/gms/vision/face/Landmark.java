// Stand-in for Google Play services vision: one point of a face, in image pixels.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public final class Landmark {
    /**
     * The gaps in these values are the library's ear types, left out here.
     */
    public static final int BOTTOM_MOUTH = 0;
    public static final int LEFT_CHEEK = 1;
    public static final int LEFT_EYE = 4;
    public static final int LEFT_MOUTH = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_CHEEK = 7;
    public static final int RIGHT_EYE = 10;
    public static final int RIGHT_MOUTH = 11;

    private final PointF mPosition;
    private final int mType;

    public Landmark(PointF position, int type) {
        mPosition = position;
        mType = type;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public int getType() {
        return mType;
    }
}

// Stand-in for Google Play services vision: a found face, its landmarks and its roll.
package com.google.android.gms.vision.face;

import java.util.Collections;
import java.util.List;

public class Face {
    private final List<Landmark> mLandmarks;
    private final float mEulerZ;

    public Face(List<Landmark> landmarks, float eulerZ) {
        mLandmarks = Collections.unmodifiableList(landmarks);
        mEulerZ = eulerZ;
    }

    public List<Landmark> getLandmarks() {
        return mLandmarks;
    }

    /**
     * Roll of the head in degrees, counter-clockwise in the image.
     */
    public float getEulerZ() {
        return mEulerZ;
    }
}

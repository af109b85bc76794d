// Stand-in for Google Play services vision: a detector finds items in a frame, keyed by id.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    public void release() {
    }
}

/*
 * Wraps a vision Detector. detect checks the frame's bitmap before delegating and returns an empty
 * SparseArray when the check fails. release passes straight through, so releasing the wrapper
 * releases the delegate.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Wraps a face detector so that a frame it cannot take (no bitmap, or too small to hold a face)
 * gives no faces instead of reaching the detector.
 */
public class SafeFaceDetector extends Detector<Face> {
    private static final String TAG = SafeFaceDetector.class.getSimpleName();

    // Smallest side, in pixels, handed to the wrapped detector.
    private static final int MIN_DIMENSION = 16;

    private final Detector<Face> mDelegate;

    public SafeFaceDetector(Detector<Face> delegate) {
        mDelegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        // A frame with no bitmap is rejected here too. For example, a 15x100 bitmap fails and a
        // 16x16 one passes.
        if (bitmap == null || bitmap.getWidth() < MIN_DIMENSION || bitmap.getHeight() < MIN_DIMENSION) {
            Log.w(TAG, "detect: frame too small for face detection");
            return new SparseArray<>();
        }
        return mDelegate.detect(frame);
    }

    @Override
    public void release() {
        mDelegate.release();
    }
}

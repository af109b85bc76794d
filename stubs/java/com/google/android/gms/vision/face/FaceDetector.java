// Stand-in for Google Play services vision face detection: hands on to the platform's
// android.media.FaceDetector (eye midpoint and eye distance) and places the other landmarks at a
// plain face's proportions from those. Roll is not measured (always 0). It may find no face; under
// Robolectric it finds none.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector extends Detector<Face> {
    public static final int FAST_MODE = 0;
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    private static final int MAX_FACES = 8;

    private int mLandmarkType = NO_LANDMARKS;

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap source = frame.getBitmap();
        // The platform detector takes RGB_565 bitmaps of even width only.
        int width = source.getWidth() & ~1;
        if (width == 0 || source.getHeight() == 0) {
            return faces;
        }
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, source.getHeight())
                .copy(Bitmap.Config.RGB_565, false);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, found);
        bitmap.recycle();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            // Keys here are just 0..count-1 within each frame; the library keys faces by id, which
            // tracking keeps across frames.
            faces.put(i, new Face(landmarks(mid, found[i].eyesDistance()), 0f));
        }
        return faces;
    }

    /**
     * Landmarks of an upright face from its eye midpoint m and eye distance d; the subject's left
     * is the image's right.
     */
    private List<Landmark> landmarks(PointF m, float d) {
        List<Landmark> landmarks = new ArrayList<>();
        // All eight landmarks are always given here; the library gives only those it finds, and
        // also has ear landmarks.
        if (mLandmarkType == ALL_LANDMARKS) {
            landmarks.add(new Landmark(new PointF(m.x + 0.5f * d, m.y), Landmark.LEFT_EYE));
            landmarks.add(new Landmark(new PointF(m.x - 0.5f * d, m.y), Landmark.RIGHT_EYE));
            landmarks.add(new Landmark(new PointF(m.x, m.y + 0.75f * d), Landmark.NOSE_BASE));
            landmarks.add(new Landmark(new PointF(m.x + 0.9f * d, m.y + 0.7f * d), Landmark.LEFT_CHEEK));
            landmarks.add(new Landmark(new PointF(m.x - 0.9f * d, m.y + 0.7f * d), Landmark.RIGHT_CHEEK));
            landmarks.add(new Landmark(new PointF(m.x + 0.45f * d, m.y + 1.1f * d), Landmark.LEFT_MOUTH));
            landmarks.add(new Landmark(new PointF(m.x - 0.45f * d, m.y + 1.1f * d), Landmark.RIGHT_MOUTH));
            landmarks.add(new Landmark(new PointF(m.x, m.y + 1.3f * d), Landmark.BOTTOM_MOUTH));
        }
        return landmarks;
    }

    public static class Builder {
        private final FaceDetector mDetector = new FaceDetector();

        public Builder(Context context) {
        }

        /**
         * Tracking across frames is not done; each frame is detected on its own.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        /**
         * The platform detector has one mode.
         */
        public Builder setMode(int mode) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            mDetector.mLandmarkType = landmarkType;
            return this;
        }

        public FaceDetector build() {
            return mDetector;
        }
    }
}

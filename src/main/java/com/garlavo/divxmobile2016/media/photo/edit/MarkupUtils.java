/*
 * Geometry helpers that size and place a mustache image on faces from the Google Play services
 * vision face detector. getMustacheBounds takes a width from the cheek landmarks and a height from
 * the nose base to the mouth line, using distance and angleBisector. drawMustache centers that
 * rectangle under each nose base and rotates it with the head tilt, while drawLandmarks circles
 * every landmark.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

public final class MarkupUtils {
    private MarkupUtils() {
    }

    /**
     * Draws a yellow ring, stroke 3 and radius 10, at each landmark of every face.
     */
    private void drawLandmarks(Canvas canvas, SparseArray<Face> faces) {
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            for (Landmark landmark : face.getLandmarks()) {
                int cx = (int) (landmark.getPosition().x);
                int cy = (int) (landmark.getPosition().y);
                canvas.drawCircle(cx, cy, 10, paint);
            }
        }
    }

    private void drawMustache(Canvas canvas, Bitmap mustache, SparseArray<Face> faces) {
        // Declared outside the face loop, so a face without a NOSE_BASE landmark reuses the
        // previous face's nose base, or the origin for the first face.
        PointF noseBase = new PointF();
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            for (Landmark landmark : face.getLandmarks()) {
                switch (landmark.getType()) {
                    case Landmark.LEFT_CHEEK: {
                        float cheekLeftX = landmark.getPosition().x;
                        break;
                    }
                    case Landmark.RIGHT_CHEEK: {
                        float cheekRightX = landmark.getPosition().x;
                        break;
                    }
                    case Landmark.NOSE_BASE: {
                        int cx = (int) (landmark.getPosition().x);
                        int cy = (int) (landmark.getPosition().y);
                        noseBase = landmark.getPosition();
                        break;
                    }
                }
            }
            Rect rect = getMustacheBounds(face);
            // Centers the rectangle horizontally on the nose base (width >> 1 is half the width),
            // with its top edge at the nose base.
            rect.offsetTo((int) noseBase.x - (rect.width() >> 1), (int)noseBase.y);

            canvas.save();
            // Rotating about the nose base by the negative Euler Z angle tilts the mustache with
            // the head; save and restore keep the rotation from carrying over to later faces.
            canvas.rotate(-face.getEulerZ(), noseBase.x, noseBase.y);
            canvas.drawBitmap(mustache, null, rect, null);
            canvas.restore();
        }
    }

    /**
     * The rectangle sits at the origin: right is the cheek-to-cheek distance, and bottom is the
     * distance from the nose base to the bisector point on the mouth line. Missing landmarks stay
     * at (0, 0), so those sizes then measure to the origin.
     */
    public static Rect getMustacheBounds(Face face) {
        Rect rect = new Rect();
        rect.setEmpty();
        PointF cheekLeft = new PointF();
        PointF cheekRight = new PointF();
        PointF mouthLeft = new PointF();
        PointF mouthRight = new PointF();
        PointF noseBase = new PointF();

        for (Landmark landmark : face.getLandmarks()) {
            switch (landmark.getType()) {
                case Landmark.LEFT_CHEEK: {
                    cheekLeft = landmark.getPosition();
                    break;
                }
                case Landmark.RIGHT_CHEEK: {
                    cheekRight = landmark.getPosition();
                    break;
                }
                case Landmark.LEFT_MOUTH: {
                    mouthLeft = landmark.getPosition();
                    break;
                }
                case Landmark.RIGHT_MOUTH: {
                    mouthRight = landmark.getPosition();
                    break;
                }
                case Landmark.NOSE_BASE: {
                    noseBase = landmark.getPosition();
                    break;
                }
            }
        }

        rect.right = (int) distance(cheekLeft, cheekRight);
        PointF d = angleBisector(mouthLeft, noseBase, mouthRight);
        rect.bottom = (int) distance(noseBase, d);

        return rect;
    }

    public static double distance(PointF p1, PointF p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the point where the bisector of the angle at b meets segment ac, which splits ac in
     * the ratio |ab| : |bc|. With a = (-4, 0), b = (0, 3) and c = (4, 0), both lengths are 5, rel
     * is 0.5 and the result is (0, 0). If all three points coincide, rel is 0/0, which is NaN.
     */
    public static PointF angleBisector(PointF a, PointF b, PointF c) {
        double AB = distance(b, a);
        double BC = distance(b, c);
        double rel = AB / (AB + BC);
        double dx = c.x - a.x;
        double dy = c.y - a.y;
        float Vx = (float) (a.x + rel * dx);
        float Vy = (float) (a.y + rel * dy);
        return new PointF(Vx, Vy);
    }
}

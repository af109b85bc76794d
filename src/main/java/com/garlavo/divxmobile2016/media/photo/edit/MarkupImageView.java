/*
 * Gesture image view that paints face markup over the image after the normal draw. setFaceData
 * supplies the detected faces and a bitmask of MarkupFlags. onDraw concatenates the controller's
 * current state matrix, so markup given in image coordinates follows pan and zoom. The markup can
 * be landmark circles or a mustache bitmap loaded once through Picasso. The mustache is sized from
 * the cheek, mouth and nose landmarks and rotated by the face's Euler Z angle.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.garlavo.divxmobile2016.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Gesture image view that draws face markup (landmarks, mustache) over the image,
 * transformed with the current gesture state matrix.
 */
public class MarkupImageView extends GestureImageView {

    /**
     * Distinct power-of-two bits combined with OR. For example, 1 | 2 = 3 requests both landmarks
     * and mustache.
     */
    public interface MarkupFlags {
        int NONE            = 0;
        int DRAW_LANDMARKS  = 1 << 0;
        int DRAW_MUSTACHE   = 1 << 1;
        int DRAW_GLASSES    = 1 << 2;
        int DRAW_HAT        = 1 << 3;
        int DRAW_FREEHAND   = 1 << 4;
    }

    private SparseArray<Face> mFaces;
    private Bitmap mBitmap;
    private Bitmap mMustache;

    private int mMarkupFlags  = 0;

    private Matrix mMatrix = new Matrix();

    public MarkupImageView(Context context, AttributeSet set, int defStyleInt) {
        super(context, set, defStyleInt);
    }

    public MarkupImageView(Context context) {
        this(context, null);
    }

    public MarkupImageView(Context context, AttributeSet set) {
        this(context, set, 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With NONE nothing extra is drawn and the state matrix is not read.
        if(mMarkupFlags != MarkupFlags.NONE) {

            getController().getState().get(mMatrix);
            canvas.save();
            canvas.concat(mMatrix);
            drawFaceMarkup(canvas);
            canvas.restore();
        }
    }

    /**
     * Does not itself request a redraw; the new data appears at the next onDraw.
     */
    public void setFaceData(final SparseArray<Face> faceData, final int markupFlags){
        mFaces = faceData;
        setMarkupFlags(markupFlags);
    }

    private void setMarkupFlags(final int markupFlags) {
        mMarkupFlags = markupFlags;
    }

    private boolean isDrawLandmarks(){
        return (mMarkupFlags & MarkupFlags.DRAW_LANDMARKS) == MarkupFlags.DRAW_LANDMARKS;
    }

    private boolean isDrawMustache(){
        return (mMarkupFlags & MarkupFlags.DRAW_MUSTACHE) == MarkupFlags.DRAW_MUSTACHE;
    }

    private void drawFaceMarkup(final Canvas canvas) {

        if(mFaces != null) {

            if(isDrawLandmarks()) {
                drawLandmarks(canvas);
            }

            if(isDrawMustache()) {

                // The mustache loads lazily on the first draw that needs it. No mustache is drawn
                // until the Picasso callback stores the bitmap and invalidates, and a failed load
                // leaves it null.
                if (mMustache == null) {
                    Picasso.with(getContext())
                            .load(R.drawable.mustache_01)
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    mMustache = bitmap;
                                    MarkupImageView.this.invalidate();
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                } else {
                    drawMustache(canvas, mMustache);
                }
            }

            // Invalidating from within drawing schedules another frame, so the view keeps
            // redrawing while faces are set and any flag is on.
            invalidate();
        }
    }

    private void drawLandmarks(Canvas canvas){

        Paint p = new Paint();
        p.setColor(Color.YELLOW);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3.0f);


        for (int i = 0; i < mFaces.size(); i++) {
            Face face = mFaces.valueAt(i);

            for (Landmark landmark : face.getLandmarks()) {
                int cx = (int) (landmark.getPosition().x);
                int cy = (int) (landmark.getPosition().y);
                canvas.drawCircle(cx, cy, 10, p);
            }
        }

    }

    /**
     * Returns a rect at the origin. Its width is the cheek-to-cheek distance, and its height runs
     * from the nose base to where the bisector of the angle at the nose meets the line between the
     * mouth corners. Landmarks that are not found stay at (0,0).
     */
    private Rect getMustacheBounds(final Face face) {
        Rect bounds = new Rect();
        bounds.setEmpty();

        PointF leftCheekPos = new PointF();
        PointF rightCheekPos = new PointF();
        PointF leftMouthPos = new PointF();
        PointF rightMouthPos = new PointF();
        PointF noseBasePos = new PointF();

        for(Landmark landmark : face.getLandmarks()){

            switch (landmark.getType()){
                case Landmark.LEFT_CHEEK:
                    leftCheekPos = landmark.getPosition();
                    break;
                case Landmark.LEFT_MOUTH:
                    leftMouthPos = landmark.getPosition();
                    break;
                case Landmark.NOSE_BASE:
                    noseBasePos = landmark.getPosition();
                    break;
                case Landmark.RIGHT_CHEEK:
                    rightCheekPos = landmark.getPosition();
                    break;
                case Landmark.RIGHT_MOUTH:
                    rightMouthPos = landmark.getPosition();
                    break;
                default:
                    break;
            }
        }

        // Cheeks at (100,200) and (180,200) give right = 80.
        bounds.right = (int)distance(leftCheekPos, rightCheekPos);
        PointF d = angleBisector(leftMouthPos, noseBasePos, rightMouthPos);
        // Nose base (5,0) with mouth corners (0,10) and (10,10) gives the bisector point (5,10)
        // and bottom 10.
        bounds.bottom = (int)distance(noseBasePos, d);
        return bounds;
    }

    private void drawMustache(Canvas canvas, final Bitmap mustacheBitmap){
        float lc_x, rc_x; // left and right cheek x
        float nb_x, nb_y; // nose base position
        PointF noseBasePos = new PointF();

        for (int i = 0; i < mFaces.size(); i++) {
            Face face = mFaces.valueAt(i);

            for (Landmark landmark : face.getLandmarks()) {

                switch (landmark.getType()){
                    case Landmark.LEFT_CHEEK:
                        lc_x = landmark.getPosition().x;
                        break;
                    case Landmark.RIGHT_CHEEK:
                        rc_x = landmark.getPosition().x;
                        break;
                    case Landmark.NOSE_BASE:

                        nb_x = (int) (landmark.getPosition().x);
                        nb_y = (int) (landmark.getPosition().y);

                        noseBasePos = landmark.getPosition();
                        break;
                    default:
                        break;
                }

            }

            Rect r = getMustacheBounds(face);
            // Centers the rect horizontally on the nose base with its top at the nose. For
            // example, width 80 at nose (140,230) gives left 100 and top 230.
            r.offsetTo((int)noseBasePos.x - (r.width() >> 1), (int)noseBasePos.y);

            canvas.save();
            // Rotates about the nose base by the negated Euler Z angle. The save/restore pair
            // keeps one face's rotation from carrying over to the next.
            canvas.rotate(-face.getEulerZ(), noseBasePos.x, noseBasePos.y);
            // A null source rect scales the whole mustache bitmap into r.
            canvas.drawBitmap(mustacheBitmap, null, r, null);
            canvas.restore();
        }

    }

    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    public double distance(PointF pt1, PointF pt2) {
        double dx = pt2.x - pt1.x;
        double dy = pt2.y - pt1.y;

        return Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Returns the point on segment pt1-pt3 that splits it in the ratio |pt2-pt1| : |pt2-pt3|,
     * which is where the bisector of the angle at pt2 crosses that segment. If all three points
     * coincide, t is 0/0 = NaN, and the int cast in getMustacheBounds turns the resulting height
     * into 0.
     */
    public PointF angleBisector(PointF pt1, PointF pt2, PointF pt3) {
        double d = distance(pt2, pt1);
        double d2 = distance(pt2, pt3);
        double t = d / (d + d2);

        double dx = pt3.x - pt1.x;
        double dy = pt3.y - pt1.y;

        float px = (float)(pt1.x + t * dx);
        float py = (float)(pt1.y + t * dy);

        return new PointF(px, py);
    }
}

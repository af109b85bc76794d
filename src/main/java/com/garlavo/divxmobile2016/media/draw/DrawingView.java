/*
 * Finger-painting view that keeps a mutable bitmap as its canvas and a Path for the stroke in
 * progress. onSizeChanged builds that bitmap, either loaded from the Uri given to
 * setCanvasBitmapUri or blank, and wraps it in mDrawCanvas. Touches extend the path, and lifting
 * the finger paints the path into the bitmap. onDraw shows the bitmap and the live path under a
 * pinch-zoom scale tracked by a ScaleGestureDetector. Touch points are divided by that scale so
 * strokes land under the finger on the scaled image.
 */
package com.garlavo.divxmobile2016.media.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garlavo.divxmobile2016.common.util.BitmapUtils;

public class DrawingView extends View {

    private static final String TAG = DrawingView.class.getSimpleName();
    private Uri mCanvasBitmapUri;

    private Path mDrawPath;
    private Paint mDrawPaint;
    private Paint mCanvasPaint;
    private Canvas mDrawCanvas;
    /**
     * Clip bounds captured on each onDraw and added to touch points. The rect is empty until the
     * first draw, so earlier touches get no offset.
     */
    private Rect mClipBounds;
    private Bitmap mCanvasBitmap;

    private int mPaintColor = 0xFF660000;

    /**
     * Zoom factor, held between 0.1 and 5.0 by ScaleListener and used both in onDraw and in touch
     * mapping.
     */
    private float mScaleFactor;
    private ScaleGestureDetector mScaleGestureDetector;

    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context c){
        mScaleFactor = 1.0f;
        mScaleGestureDetector = new ScaleGestureDetector(c, new ScaleListener());


        mClipBounds = new Rect();
        mDrawPath = new Path();
        mDrawPaint = new Paint();

        mDrawPaint.setColor(mPaintColor);
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeWidth(20);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);

        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(TAG, "onSizeChanged() called with: w = [" + w + "], h = [" + h + "], oldw = [" + oldw + "], oldh = [" + oldh + "]");

        try {
            if (mCanvasBitmapUri != null) {
                // The loaded bitmap is copied to a mutable ARGB_8888 bitmap because a Canvas can
                // only wrap a mutable one, and the source is then recycled. Any exception on this
                // path falls back to a blank bitmap of the view size.
                final Bitmap carbonCopy = new BitmapUtils(getContext()).getBitmap(mCanvasBitmapUri,  w, h);

                final Bitmap mutableBm = carbonCopy.copy(Bitmap.Config.ARGB_8888, true);
                carbonCopy.recycle();
                mCanvasBitmap = mutableBm;
            } else {
                mCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        } catch(Exception e) {
            mCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        // Each size change installs a new bitmap, so strokes committed to the previous one are not
        // carried over.
        mDrawCanvas = new Canvas(mCanvasBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mClipBounds = canvas.getClipBounds();

        canvas.save();
        canvas.scale(mScaleFactor, mScaleFactor);
        canvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
        canvas.drawPath(mDrawPath, mDrawPaint);
        canvas.restore();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event reaches the scale detector first. While a pinch is in progress the event is
        // consumed and no stroke is drawn.
        mScaleGestureDetector.onTouchEvent(event);

        return mScaleGestureDetector.isInProgress() || handleTouchEventForDrawing(event);
    }

    private boolean handleTouchEventForDrawing(final MotionEvent event) {
        final float pointX = event.getX();
        final float pointY = event.getY();

        // Maps view coordinates into bitmap space. For example, scale 2.0, x 300 and clip left 10
        // give 300 / 2 + 10 = 160.
        final float touchX = pointX/mScaleFactor + mClipBounds.left;
        final float touchY = pointY/mScaleFactor + mClipBounds.top;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDrawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                mDrawPath.lineTo(touchX, touchY);
                break;
            // Lifting the finger commits the path into the bitmap and resets it so the next stroke
            // starts fresh.
            case MotionEvent.ACTION_UP:
                mDrawCanvas.drawPath(mDrawPath, mDrawPaint);
                mDrawPath.reset();
                break;
            // Any other action returns false and triggers no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Multiplies in this event's scale step and clamps the result. For example, 4.0 times
            // 1.5 gives 6.0, which is held at 5.0.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }
    }



    public void setCanvasBitmapUri(final Uri uri) {
        mCanvasBitmapUri = uri;
    }

    public void setPaintColor(final String color) {
        invalidate();
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse. Because
        // mDrawPaint also draws the live path, the new color applies to a stroke that is still in
        // progress.
        mPaintColor = Color.parseColor(color);
        mDrawPaint.setColor(mPaintColor);
    }
}

/*
 * Shows one full-size carousel image as a zoomable, pannable view and passes zoom and tap events
 * to listeners kept by the base view holder. The constructor sets up the gesture controller once.
 * Each state change becomes a zoomed or not-zoomed flag for mOnItemStateChangeListener, and
 * confirmed single taps go to mOnGestureListener. bindView loads the current cursor row's
 * thumbnail URL through Picasso, runs it through BitmapTransform, then resizes it to fit inside
 * the RecyclerView's bounds.
 */
package com.garlavo.divxmobile2016.media.carousel;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.photo.util.BitmapTransform;
import com.squareup.picasso.Picasso;

public class PreviewViewHolder extends CarouselAdapter.ViewHolder {

    @SuppressWarnings("unused")
    private final static String TAG = PreviewViewHolder.class.getSimpleName();

    /**
     * Width and height limits handed to BitmapTransform each time an image is bound.
     */
    private final static int MAX_WIDTH = 1024;
    private final static int MAX_HEIGHT = 768;

    private final GestureImageView mImageView;

    public PreviewViewHolder(final View itemView) {
        super(itemView);
        mImageView = (GestureImageView) itemView.findViewById(R.id.preview_imageview);
        // Lets the user zoom in up to five times the base scale.
        mImageView.getController().getSettings().setMaxZoom(5.0f);
        mImageView.getController().addOnStateChangeListener(new GestureController.OnStateChangeListener() {
            @Override
            public void onStateChanged(final State state) {
                final float x = state.getX();
                final float y = state.getY();
                final RectF rect = new RectF();
                mImageView.getController().getStateController().getEffectiveMovementArea(rect, state);
                // The image counts as not zoomed only when its position is exactly the top-left
                // corner of the effective movement area and neither coordinate is negative. Any
                // other position reports zoomed: after panning to x = -120, for example, x >= 0
                // fails, so zoomed is true.
                final boolean zoomed = !(x >= 0 && x == rect.left && y >= 0 && y == rect.top);
                // The listener comes from the base holder and may be unset; the flag is then
                // dropped.
                if (mOnItemStateChangeListener != null) {
                    mOnItemStateChangeListener.onZoomStateChanged(zoomed);
                }
            }

            @Override
            public void onStateReset(final State oldState, final State newState) { }
        });
        mImageView.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
            @Override
            public void onDown(@NonNull final MotionEvent event) { }

            @Override
            public void onUpOrCancel(@NonNull final MotionEvent event) { }

            @Override
            public boolean onSingleTapUp(@NonNull final MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(@NonNull final MotionEvent event) {
                if (mOnGestureListener != null) {
                    // The holder's image view is passed as the source view, and the listener's
                    // return value decides whether the tap counts as handled; with no listener the
                    // tap is left unhandled.
                    return mOnGestureListener.onSingleTapConfirmed(mImageView, event);
                }
                return false;
            }

            @Override
            public void onLongPress(@NonNull final MotionEvent event) { }

            @Override
            public boolean onDoubleTap(@NonNull final MotionEvent event) {
                // Returning false leaves the double tap unconsumed by this listener.
                return false;
            }
        });
    }

    @Override
    public void bindView(final MediaCursorWrapper cursor, final int position) {
        // The URL comes from the cursor's current row, read with the application-wide content
        // resolver.
        final String thumbUrl = cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver());
        // resize with centerInside keeps the aspect ratio and makes the whole image fit the
        // RecyclerView. A 1024x768 image in a 540x960 view scales by 540/1024 to 540x405.
        Picasso.with(itemView.getContext())
                .load(thumbUrl)
                .transform(new BitmapTransform(MAX_WIDTH, MAX_HEIGHT))
                .resize(getRecyclerViewWidth(), getRecyclerViewHeight())
                .centerInside()
                .into(mImageView);
    }
}

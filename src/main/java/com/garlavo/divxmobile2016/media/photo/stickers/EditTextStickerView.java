/*
 * Provides a text sticker that the user can type into and drag around inside a FrameLayout. A
 * GestureDetector turns a single tap into focus plus the soft keyboard, while touches the detector
 * does not consume move the view by rewriting its FrameLayout margins. Focus and touch set a flag
 * that makes onDraw outline the view in blue; losing focus or detaching clears it and hides the
 * keyboard.
 */
package com.garlavo.divxmobile2016.media.photo.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Util;

public class EditTextStickerView extends EditText {
    /**
     * Offset between the raw screen touch point and the margins, captured on ACTION_DOWN so
     * dragging keeps the grab point under the finger.
     */
    private int mPositionX;

    private int mPositionY;

    /**
     * Reused by onDraw so no Rect is allocated per frame.
     */
    private Rect mBorderRect;

    private Paint mBorderPaint;

    private GestureDetector mGestureDetector;

    /**
     * When true, onDraw outlines the view; set by gaining focus and by a touch down, cleared on
     * focus loss and detach.
     */
    private boolean mDrawBorder;

    public EditTextStickerView(Context context) {
        this(context, null);
    }

    public EditTextStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mBorderRect = new Rect();
        mBorderPaint = new Paint();
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent still records the
                // drag offset for it.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Take the focus from the touch and enter edit mode
                requestFocusFromTouch();
                showSoftKeyboard();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(Color.BLUE);
        mBorderPaint.setStrokeWidth(Util.convertDpUnitsToPixelUnits(2));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Set default style
        setTextColor(getResources().getColor(R.color.colorAccent));
        setTextSize(30f);
        setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setHint(R.string.sticker_hint_enter_text);
        mDrawBorder = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The cast assumes the sticker sits in a FrameLayout; capping the max width at the
        // parent's width keeps long text wrapping inside it.
        FrameLayout parent = (FrameLayout) getParent();
        // Limit the max width to the parent's width
        setMaxWidth(parent.getWidth());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDrawBorder = false;
        invalidate();
        // Hide the keyboard when the sticker's view detaches from the canvas.
        hideSoftKeyboard();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // The border follows focus, and invalidate is needed so onDraw picks up the change.
        mDrawBorder = focused;
        invalidate();
        if (!focused) {
            hideSoftKeyboard();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawBorder) {// Draw this border only when it gets the focus
            getDrawingRect(mBorderRect);
            canvas.drawRect(mBorderRect, mBorderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a single tap's ACTION_UP is consumed, skipping the drag code; downs, moves and
        // other ups fall through to it.
        boolean eventConsumed = mGestureDetector.onTouchEvent(event);
        if (!eventConsumed) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    bringToFront();
                    // Example: touching at raw x 300 with leftMargin 100 stores 200; moving to x
                    // 350 then sets leftMargin to 150.
                    mPositionX = x - layoutParams.leftMargin;
                    mPositionY = y - layoutParams.topMargin;
                    mDrawBorder = true;// Draw border here
                    break;
                case MotionEvent.ACTION_MOVE:
                    layoutParams.leftMargin = x - mPositionX;
                    layoutParams.topMargin = y - mPositionY;
                    // Negative right and bottom margins add 500 px to the space FrameLayout
                    // measures the child in, so the text is not squeezed near the right or bottom
                    // edge.
                    layoutParams.rightMargin = -500;
                    layoutParams.bottomMargin = -500;
                    setLayoutParams(layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            FrameLayout parent = (FrameLayout) getParent();
            parent.invalidate();
        }
        // Returning true in every case keeps the whole gesture stream coming to this view.
        return true;
    }

    private void showSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which
        // hideSoftKeyboard does on focus loss and detach.
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}

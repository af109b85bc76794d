/*
 * A sticker that draws one line of typed text over its children, scaling the font so the text
 * spans the view's width. It shows the soft keyboard when attached and on long press, and hides it
 * when detached. A key listener appends each printed character, replacing the hint on the first
 * key. setText recomputes the text bounds used for the initial size and for vertical centring in
 * dispatchDraw.
 */
package com.garlavo.divxmobile2016.media.photo.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class TextStickerView extends StickerView
{
    private static final String TAG = TextStickerView.class.getSimpleName();

    /**
     * Initial text; compared with equals to detect that nothing has been typed yet.
     */
    private static final String HINT = "Enter some text";

    private Paint mPaint = new Paint();

    private String mText;

    /**
     * Bounds of mText at the paint's text size when setText last ran.
     */
    private Rect mTextBounds;

    @Override
    protected void onLongPress()
    {
        super.onLongPress();
        showSoftKeyboard();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        showSoftKeyboard();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        hideSoftKeyboard();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Scales the current size by width over measured width. Example: a 300px view and text
        // measuring 600px at size 100 gives 50; measureText is linear in size, so later frames
        // keep the same value.
        float fontSize = getWidth() / mPaint.measureText(mText) * mPaint.getTextSize();
        mPaint.setTextSize(fontSize);
        // With CENTER alignment x is the middle; adding half the text height moves the baseline
        // down so the glyphs sit centred vertically.
        canvas.drawText(mText, canvas.getWidth() >> 1, (canvas.getHeight() >> 1) + (Math.abs(mTextBounds.height()) >> 1), mPaint);
    }

    public TextStickerView(Context context)
    {
        super(context);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);
        // The size at which the hint's bounds are measured for the initial layout.
        mPaint.setTextSize(100.0f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mPaint.setTypeface(tf);
        mTextBounds = new Rect();
        setText(HINT);

        // The hint's exact width and three times its height, replacing the default size set by the
        // superclass.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mTextBounds.width(), mTextBounds.height() * 3);
        setLayoutParams(params);

        // Focus is needed for the key listener to receive key events.
        setFocusable(true);
        requestFocus();

        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                Log.d(TAG, "onKey() called with: " + "v = [" + v + "], keyCode = [" + keyCode + "], event = [" + event + "]");
                // A printing key adds its character, replacing the hint; any other key, such as
                // back, is left to the rest of the view tree.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.isPrintingKey()) {
                    setText((HINT.equals(mText) ? "" : mText) + (char) event.getUnicodeChar());
                    invalidate();
                    return true;
                }
                return false;
            }
        });
    }

    public void setText(String text)
    {
        mText = text;
        // dispatchDraw reads these bounds, so they are refreshed on every text change.
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
    }

    private void showSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even without an explicit user request.
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    private void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * A RelativeLayout sticker that shows an image with a border and delete, scale and rotate buttons,
 * and lets the user move, resize, rotate or remove it inside a FrameLayout parent. Touching the
 * body shows the edit controls and drags the view by rewriting its FrameLayout margins. The scale
 * button grows or shrinks the view about its centre, and the rotate button turns it by the angle
 * swept around that centre. The scale and rotate listeners share the base fields set on
 * ACTION_DOWN, so each move depends on a down event on the same control first. Both the layout
 * params and the parent are cast to FrameLayout, so the view must sit in one.
 */
package com.garlavo.divxmobile2016.media.photo.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Util;
import com.squareup.picasso.Picasso;

/**
 * A simple sticker view.
 */
public class StickerView extends RelativeLayout
{
    /**
     * Default size in dp, which the constructor converts to pixels; the width value is also the
     * lower bound the scale gesture must exceed for both width and height.
     */
    private static final int DEFAULT_STICKER_WIDTH = 150;
    private static final int DEFAULT_STICKER_HEIGHT = 100;

    private ImageButton mButtonDelete;
    private ImageButton mButtonScale;
    private ImageButton mButtonRotate;

    private ImageView mBorder;
    private ImageView mStickerImage;

    private FrameLayout mParentLayout;
    /**
     * Offset from the touch point to the view's left and top margins, stored on body ACTION_DOWN
     * so a drag keeps the grab point under the finger.
     */
    private int mPositionX;
    private int mPositionY;
    private boolean mPinned;

    /**
     * Shared by the scale and rotate listeners: scale stores raw screen coordinates of the down
     * event here, while rotate stores the vector from the pivot to the touch, with y pointing up.
     */
    private int mBaseX;
    private int mBaseY;
    private int mBaseWidth;
    private int mBaseHeight;

    /**
     * Centre of the view in parent coordinates, captured when a rotate gesture starts.
     */
    private int mPivotX;
    private int mPivotY;
    private float mStartDegree;
    private int mDeltaX;
    private int mDeltaY;
    /**
     * Margins at the start of a scale gesture; moves offset these rather than the current margins.
     */
    private int mMarginLeft;
    private int mMarginTop;


    /**
     * Called from the gesture detector on a long press; does nothing here, so subclasses override
     * it.
     */
    protected void onLongPress()
    {

    }


    private OnTouchListener mOnTouchListener = new OnTouchListener()
    {
        // Receives every body touch only to detect long presses; onDoubleTap returns false.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                StickerView.this.onLongPress();
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The detector sees the event before the pinned check, so a long press still fires on
            // a pinned sticker.
            gestureDetector.onTouchEvent(event);

            showEditControls();

            // A pinned sticker still shows its controls, but returning false leaves the event
            // unconsumed.
            if (isPinned())
            {
                return false;
            }

            // Raw screen coordinates are used so the offset is not affected by the view moving
            // under the finger.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) getLayoutParams();
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    bringToFront();

                    // These locals shadow the fields and are copied into them below. Example: a
                    // touch at x=400 with leftMargin 250 stores 150, so moving to x=450 sets
                    // leftMargin to 300.
                    int mPositionX, mPositionY;
                    mPositionX = x - lParams.leftMargin;
                    mPositionY = y - lParams.topMargin;
                    StickerView.this.mPositionX = mPositionX;
                    StickerView.this.mPositionY = mPositionY;
                    break;
                }
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    lParams.leftMargin = x - mPositionX;
                    lParams.topMargin = y - mPositionY;
                    // Negative right and bottom margins enlarge the space FrameLayout measures the
                    // child against, so dragging near the parent's right or bottom edge does not
                    // squeeze the view.
                    lParams.rightMargin = -500;
                    lParams.bottomMargin = -500;
                    setLayoutParams(lParams);
                    break;
                }
            }
            FrameLayout parent = ((FrameLayout) getParent());
            parent.invalidate();
            // Consuming ACTION_DOWN is what makes the following MOVE events arrive here.
            return true;
        }
    };

    private OnTouchListener mScaleOnTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Returns true while pinned, so the event is consumed and ignored.
            if (isPinned())
            {
                return isPinned();
            }

            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();

            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getLayoutParams();
            // The action is not masked, so secondary-pointer events match no case.
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    invalidate();
                    mBaseX = x;
                    mBaseY = y;
                    mBaseWidth = getWidth();
                    mBaseHeight = getHeight();

                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    // Margins at gesture start; each move sets new margins relative to these.
                    mMarginLeft = param.leftMargin;
                    mMarginTop = param.topMargin;
                    break;
                }
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    // find the angle of the drag direction.
                    float r1 = (float) Math.toDegrees(Math.atan2(y - mBaseY, x - mBaseX));
                    // atan2 returns -180 to 180 degrees; this maps the angle into 0 to 360.
                    if (r1 < 0)
                    {
                        r1 = r1 + 360;
                    }

                    // c and d project the drag vector onto the view's rotated axes. Example:
                    // unrotated view, drag 30 right and 40 down gives length 50 at 53.13 degrees,
                    // so c=30 and d=40; at rotation 90 the same drag gives c=40 and d=-30.
                    int a = x - mBaseX;
                    int b = y - mBaseY;
                    int c = (int) (Math.sqrt((a * a) + (b * b)) * Math.cos(Math.toRadians(r1 - getRotation())));
                    int d = (int) (Math.sqrt((a * a) + (b * b)) * Math.sin(Math.toRadians(r1 - getRotation())));
                    // Doubled because the view grows on both sides; shifting the margin by c and d
                    // below keeps the centre fixed.
                    int width = mBaseWidth + (2 * c);
                    int height = mBaseHeight + (2 * d);
                    // Below the bound a dimension keeps its last accepted size and margin.
                    if (width > DEFAULT_STICKER_WIDTH)
                    {
                        param.width = width;
                        param.leftMargin = mMarginLeft - c;
                    }
                    // Height is compared against the same width constant.
                    if (height > DEFAULT_STICKER_WIDTH)
                    {
                        param.height = height;
                        param.topMargin = mMarginTop - d;
                    }
                    setLayoutParams(param);
                    break;
                }
            }
            return true;
        }
    };

    private OnTouchListener mRotateOnTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // When pinned, the event is returned unconsumed.
            if (!isPinned())
            {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                mParentLayout = (FrameLayout) getParent();

                int[] locAbsView = {0, 0};
                mParentLayout.getLocationOnScreen(locAbsView);

                // Converted to parent coordinates so they match the margin-based pivot.
                int x = (int) motionEvent.getRawX() - locAbsView[0];
                int y = (int) motionEvent.getRawY() - locAbsView[1];
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        invalidate();
                        mStartDegree = getRotation();

                        // Centre from margins plus half the size; rotation turns about this
                        // centre, so it stays put while rotating.
                        mPivotX = params.leftMargin + (getWidth() / 2);
                        mPivotY = params.topMargin + (getHeight() / 2);

                        mBaseX = x - mPivotX;
                        // y is flipped so angles follow the usual counterclockwise-positive
                        // convention.
                        mBaseY = mPivotY - y;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int px = mPivotX;
                        int py = mPivotY;

                        int x1 = mBaseX;
                        int y1 = mBaseY;

                        int x2 = x - px;
                        int y2 = py - y;

                        double a1 = Math.toDegrees(Math.atan2(y1, x1));
                        double a2 = Math.toDegrees(Math.atan2(y2, x2));

                        // Start angle minus current angle; with y flipped, a clockwise drag gives
                        // a positive value, matching setRotation. Example: starting right of
                        // centre (0) and dragging below it (-90) gives 90, a quarter turn
                        // clockwise. The value is truncated to whole degrees.
                        int nextAngle = (int) (a1 - a2);
                        if (nextAngle < 0)
                        {
                            nextAngle += 360;
                        }

                        // Added to the rotation at gesture start; the modulo keeps the result
                        // below 360.
                        setRotation((mStartDegree + nextAngle) % 360.0F);
                        break;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Inflates the children, then replaces the layout params with the default pixel size, leaving
     * the sticker unpinned.
     */
    public StickerView(Context context)
    {
        super(context);
        init(context);

        // Converts the default sticker size from density-independent pixels (dp)
        // into pixel units and set the default size of the sticker.
        int defaultStickerWidth = (int) Util.convertDpUnitsToPixelUnits(DEFAULT_STICKER_WIDTH);
        int defaultStickerHeight = (int) Util.convertDpUnitsToPixelUnits(DEFAULT_STICKER_HEIGHT);
        setSize(defaultStickerWidth, defaultStickerHeight);

        // Set to be modifiable
        setPinned(false);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children its own.
        inflater.inflate(R.layout.sticker_layout, this, true);

        // Get the image view.
        mBorder = (ImageView) findViewById(R.id.sticker_border);
        mStickerImage = (ImageView) findViewById(R.id.sticker_imageview);
        // Tag 0 means no image has been requested; setStickerResource casts the tag to int, so it
        // must stay an Integer.
        mStickerImage.setTag(0);

        // The delete, rotate, and scale buttons.
        mButtonDelete = (ImageButton) findViewById(R.id.sticker_delete_button);
        mButtonRotate = (ImageButton) findViewById(R.id.sticker_rotate_button);
        mButtonScale = (ImageButton) findViewById(R.id.sticker_scale_button);

        // The body and the scale and rotate buttons each get their own listener; the button
        // listeners consume events that reach their buttons.
        setOnTouchListener(mOnTouchListener);
        mButtonScale.setOnTouchListener(mScaleOnTouchListener);
        mButtonRotate.setOnTouchListener(mRotateOnTouchListener);

        mButtonDelete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletion is ignored while pinned.
                if (!isPinned())
                {
                    mParentLayout = ((FrameLayout) getParent());
                    mParentLayout.removeView(StickerView.this);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    /*******************************************************************
     * The API to manipulate the object.
     *******************************************************************/

    /**
     * Set the size of the sticker.
     *
     * @param width  The width of the sticker.
     * @param height The height of the sticker.
     */
    protected void setSize(int width, int height)
    {
        // Fresh params discard any existing margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        setLayoutParams(params);
    }

    /**
     * Show the edit controls.
     */
    public void showEditControls()
    {
        mButtonDelete.setVisibility(View.VISIBLE);
        mButtonRotate.setVisibility(View.VISIBLE);
        mButtonScale.setVisibility(View.VISIBLE);
        mBorder.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the edit controls.
     */
    public void hideEditControls()
    {
        // INVISIBLE rather than GONE keeps the controls' layout space, so the image does not shift
        // when they hide.
        mButtonDelete.setVisibility(View.INVISIBLE);
        mButtonRotate.setVisibility(View.INVISIBLE);
        mButtonScale.setVisibility(View.INVISIBLE);
        mBorder.setVisibility(View.INVISIBLE);
    }

    /**
     * Set whether the view is pinned.
     *
     * @param pinned true to set pinned, false otherwise.
     */
    public void setPinned(boolean pinned)
    {
        // Read by the body, scale, rotate and delete handlers.
        mPinned = pinned;
    }

    /**
     * Check whether the view is pinned.
     *
     * @return true of false.
     */
    public boolean isPinned()
    {
        return mPinned;
    }

    /**
     * Set the sticker resource.
     *
     * @param stickerResId the sticker resource ID.
     */
    public void setStickerResource(int stickerResId)
    {
        // Cancels any pending load for the previous resource, whose Picasso tag is its resource
        // ID, so it cannot overwrite the new image.
        int resId = (int) mStickerImage.getTag();
        if (resId != 0)
        {
            Picasso.with(getContext()).cancelTag(resId);
        }

        mStickerImage.setTag(stickerResId);
        Picasso.with(getContext())
                .load(stickerResId)
                .tag(stickerResId)
                .into(mStickerImage);
    }

}

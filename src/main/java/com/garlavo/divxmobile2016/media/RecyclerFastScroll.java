/*
 * A fast-scroll bar beside a RecyclerView, with a draggable thumb and a text preview that fades in
 * while dragging. A drag moves the thumb under the finger, then scrolls the list to the item at
 * the same proportion of the bar's height, and shows that item's label from the adapter's
 * ScrollIndexPreview. When the list scrolls and the thumb is not held, the scroll listener moves
 * the thumb to match the list's offset. initViews must run before touches or size changes, because
 * those paths use the thumb, and setRecyclerView attaches the listener.
 */
package com.garlavo.divxmobile2016.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;

public class RecyclerFastScroll extends LinearLayout
{
    /**
     * This view's height, set in onSizeChanged; all thumb and scroll proportions are measured
     * against it.
     */
    private int mHeight;

    /**
     * The running preview fade, if any. It is cancelled before a new fade starts.
     */
    private ObjectAnimator mAnimator;

    private TextView mPreviewWindow;
    private View mThumb;

    private RecyclerView mRecyclerView;

    public RecyclerFastScroll(Context context)
    {
        this(context, null);
    }

    public RecyclerFastScroll(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RecyclerFastScroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // Lets children draw outside their own bounds.
        setClipChildren(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        // Repositions the thumb for the new height.
        updatePreview();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (mRecyclerView != null)
        {
            // Stops the RecyclerView from calling back into a detached view.
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Touches to the left of the thumb's start padding are declined. Returning false
                // on ACTION_DOWN means this view gets no further events for that gesture.
                if (event.getX() < mThumb.getX() - ViewCompat.getPaddingStart(mThumb))
                {
                    return false;
                }
                if (mAnimator != null)
                {
                    // Cancelling a running fade-out fires its cancel listener, which sets the
                    // preview INVISIBLE. The visibility check that follows then calls showPreview,
                    // so a new touch always fades the preview back in.
                    mAnimator.cancel();
                }
                if (mPreviewWindow != null && mPreviewWindow.getVisibility() == INVISIBLE)
                {
                    showPreview();
                }
                mThumb.setSelected(true);
            // ACTION_DOWN falls through to here with no break, so the thumb jumps to the touch
            // point and the list scrolls at once.
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                setPreviewPosition(y);
                setRecyclerViewPosition(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Deselecting the thumb lets updatePreview move it again on later scrolls.
                mThumb.setSelected(false);
                hidePreview();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        // Reassigning the same view is ignored, so the listener is never added twice; passing null
        // only detaches it from the old view.
        if (mRecyclerView != recyclerView)
        {
            if (mRecyclerView != null)
                mRecyclerView.removeOnScrollListener(mOnScrollListener);
            mRecyclerView = recyclerView;
            if (mRecyclerView != null)
                mRecyclerView.addOnScrollListener(mOnScrollListener);
        }
    }

    public void initViews()
    {
        // Inflates the thumb and preview into this layout; the preview starts INVISIBLE until a
        // drag begins.
        LayoutInflater.from(getContext()).inflate(R.layout.fast_scroll, this, true);
        mPreviewWindow = (TextView) findViewById(R.id.fast_scroll_preview);
        if (mPreviewWindow != null)
            mPreviewWindow.setVisibility(INVISIBLE);
        mThumb = findViewById(R.id.fast_scroll_thumb);
    }

    /**
     * Limits value to the range from min to max. For example, clamp(0, 9, 12) gives 9 and clamp(0,
     * 9, -3) gives 0; if max is below min, max is returned.
     */
    private int clamp(int min, int max, int value)
    {
        int val = Math.max(min, value);
        return Math.min(val, max);
    }

    private void setRecyclerViewPosition(float y)
    {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
        {
            int itemCount = mRecyclerView.getAdapter().getItemCount();
            float proportion;

            // The thumb at the top maps to the first item, and the thumb within 5 px of the bottom
            // maps to the last. In between, the finger's y is divided by the height: for a height
            // of 1000, 200 items and y = 250, the proportion is 0.25 and the target is item 50. A
            // proportion of 1 gives 200, which the clamp reduces to 199.
            if (mThumb.getY() == 0)
            {
                proportion = 0f;
            }
            else if (mThumb.getY() + mThumb.getHeight() >= mHeight - 5)
            {
                // - 5 is to workaround when user doesn't place their finger exactly at the end of the view/bottom of
                // recyclerview, but it still reaches the end of the recycler view
                proportion = 1f;
            }
            else
            {
                proportion = y / (float) mHeight;
            }

            int targetPos = clamp(0, itemCount - 1, (int) (itemCount * proportion));

            // Only LinearLayoutManager and its subclasses, such as GridLayoutManager, are
            // scrolled. The preview text requires the adapter to implement ScrollIndexPreview; a
            // null label keeps the previous text.
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)
            {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
                if (mPreviewWindow != null)
                {
                    String text = ((ScrollIndexPreview) mRecyclerView.getAdapter()).getPreviewText(targetPos);
                    if (text != null)
                    {
                        mPreviewWindow.setText(text);
                    }
                }
            }
        }
    }

    private void setPreviewPosition(float y)
    {
        int thumbHeight = mThumb.getHeight();
        // Centres the thumb on the finger within the range 0 to height minus thumb height. With a
        // height of 1000, a thumb of 100 and y = 30, the value 30 - 50 = -20 is clamped to 0. The
        // preview's lower limit also subtracts half a thumb.
        mThumb.setY(clamp(0, mHeight - thumbHeight, (int) (y - thumbHeight / 2)));
        if (mPreviewWindow != null)
        {
            int previewHeight = mPreviewWindow.getHeight();
            mPreviewWindow.setY(clamp(0, mHeight - previewHeight - thumbHeight / 2, (int) (y - previewHeight / 2)));
        }
    }

    private void updatePreview()
    {
        // Skipped while dragging, so the scrolls the drag itself causes do not move the thumb away
        // from the finger.
        if (mPreviewWindow != null && !mThumb.isSelected())
        {
            float verticalScrollOffset = mRecyclerView.computeVerticalScrollOffset();
            float verticalScrollRange = mRecyclerView.computeVerticalScrollRange();

            // The fraction of scrollable distance already covered, using this view's height as the
            // visible extent. For example, an offset of 300, a range of 1600 and a height of 1000
            // give 0.5, which puts the thumb centre at y = 500.
            float proportion = verticalScrollOffset / (verticalScrollRange - mHeight);
            setPreviewPosition((float) mHeight * proportion);
        }
    }

    private void showPreview()
    {
        if (mPreviewWindow != null)
        {
            mPreviewWindow.setVisibility(VISIBLE);
            if (mAnimator != null)
                mAnimator.cancel();
            // A 100 ms fade from transparent to opaque.
            mAnimator = ObjectAnimator.ofFloat(mPreviewWindow, "alpha", 0f, 1f).setDuration(100);
            mAnimator.start();
        }
    }

    private void hidePreview()
    {
        if (mPreviewWindow != null)
        {
            if (mAnimator != null)
                mAnimator.cancel();
            mAnimator = ObjectAnimator.ofFloat(mPreviewWindow, "alpha", 1f, 0f).setDuration(100);
            // Both the end and the cancel callbacks hide the preview and clear mAnimator, so an
            // interrupted fade-out still leaves the preview INVISIBLE.
            mAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    mPreviewWindow.setVisibility(INVISIBLE);
                    mAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    super.onAnimationCancel(animation);
                    mPreviewWindow.setVisibility(INVISIBLE);
                    mAnimator = null;
                }
            });
            mAnimator.start();
        }
    }

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            updatePreview();
        }
    };

    /**
     * Implemented by the adapter to supply the preview label for an item position.
     */
    public interface ScrollIndexPreview
    {
        String getPreviewText(int position);
    }
}

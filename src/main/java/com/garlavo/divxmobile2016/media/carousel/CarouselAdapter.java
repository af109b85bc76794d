/*
 * Feeds a RecyclerView from a Cursor, using a private CursorAdapter only to hold, count and swap
 * that cursor. Every row shares the one ItemViewType given to the constructor, which picks the
 * preview or thumbnail layout and holder in onCreateViewHolder. onBindViewHolder moves the cursor
 * to the row and hands it to the holder, together with whether that row is the selected one. A
 * click turns the holder's view back into an adapter position through the attached RecyclerView,
 * stores it as the selected index and then calls the outside click listener.
 */
package com.garlavo.divxmobile2016.media.carousel;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.lang.ref.WeakReference;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ViewHolder> {

    private static final String TAG = CarouselAdapter.class.getSimpleName();

    /**
     * Value of mSelectedIndex when nothing is selected; it equals RecyclerView.NO_POSITION.
     */
    public static final int INVALID_INDEX = -1;

    /**
     * Weak, so the adapter does not keep the Context reachable on its own.
     */
    private WeakReference<Context> mContextWeakReference;
    /**
     * Its newView and bindView are empty stubs. Only its cursor handling is used: getCursor,
     * getCount, getItem, swapCursor and changeCursor.
     */
    private final CursorAdapter mCursorAdapter;

    /**
     * Position of the last clicked item, or a value from setSelectedIndex; every bind reads it.
     */
    private int                     mSelectedIndex = INVALID_INDEX;
    private ItemViewType            mItemViewType;
    private ViewHolder.OnItemStateChangeListener    mOnItemStateChangeListener;
    private ViewHolder.OnItemClickListener          mOnItemClickListerner;
    private ViewHolder.OnGestureListener            mOnGestureListener;
    /**
     * Set on attach and cleared on detach. onCreateViewHolder and the click handlers dereference
     * it, so they rely on the adapter being attached.
     */
    private WeakReference<RecyclerView> mRecyclerViewWeakReference;

    public CarouselAdapter(Context context, Cursor cursor, ItemViewType itemViewType) {


        mContextWeakReference = new WeakReference<>(context);

        // the CursorAdapter only manages the cursor; its views are never used
        mCursorAdapter = new CursorAdapter(context, cursor, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
            }
        };

        mItemViewType = itemViewType;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerViewWeakReference = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = null;

        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder = null;
        if (viewType == ItemViewType.PREVIEW.ordinal()) {

            View v = LayoutInflater.from(mContextWeakReference.get())
                    .inflate(R.layout.scalable_photo_preview, parent, false);
            // A preview holder gets the RecyclerView's size as it is right now, plus the
            // state-change and gesture listeners held at this moment. Listeners set on the adapter
            // later reach only holders created after that.
            holder = new PreviewViewHolder(v);
            ((PreviewViewHolder)holder).setRecyclerViewWidth(mRecyclerViewWeakReference.get().getWidth());
            ((PreviewViewHolder)holder).setRecyclerViewHeight(mRecyclerViewWeakReference.get().getHeight());
            ((PreviewViewHolder)holder).setOnItemStateChangeListener(mOnItemStateChangeListener);
            ((PreviewViewHolder)holder).setOnGestureListener(mOnGestureListener);
            ((PreviewViewHolder) holder).setOnClickListener(new ViewHolder.OnItemClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is looked up at click time rather than captured at bind time,
                    // so it is still right after items move. NO_POSITION leaves the selection
                    // unchanged.
                    int position = mRecyclerViewWeakReference.get().getChildAdapterPosition(view);
                    if (position != RecyclerView.NO_POSITION) {
                        // Only the field changes; no item is rebound, so holders see the new
                        // selection on their next bind.
                        mSelectedIndex = position;

                        // The listener field is read at click time, so setItemOnClickListener also
                        // affects existing holders.
                        if (mOnItemClickListerner != null) {
                            mOnItemClickListerner.onClick(view);
                        }
                    }
                }
            });

        }
        else if (viewType == ItemViewType.THUMBNAIL.ordinal()) {

            View v = LayoutInflater.from(mContextWeakReference.get())
                    .inflate(R.layout.photo_carousel_thumbnail_item, parent, false);
            // Thumbnail holders get only the click handler: no size and no gesture or state
            // listeners.
            holder = new ThumbnailViewHolder(v);
            ((ThumbnailViewHolder)holder).setOnClickListener(new ViewHolder.OnItemClickListener() {
                @Override
                public void onClick(View view) {

                    int position = mRecyclerViewWeakReference.get().getChildAdapterPosition(view);
                    if (position != RecyclerView.NO_POSITION) {
                        mSelectedIndex = position;

                        if (mOnItemClickListerner != null) {
                            mOnItemClickListerner.onClick(view);
                        }
                    }
                }
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (mCursorAdapter != null) {
            // bindView reads the current row, so the cursor has to be moved to position first.
            mCursorAdapter.getCursor().moveToPosition(position);
        }

        Cursor cursor = mCursorAdapter.getCursor();

        // Set before bindView so the holder can read isSelected while it binds.
        holder.setSelected(mSelectedIndex == position);
        // The cast requires that the cursor given to the adapter is a MediaCursorWrapper.
        holder.bindView((MediaCursorWrapper) cursor, position);

    }

    @Override
    public int getItemCount() {

        // A missing or closed cursor counts as zero items, so nothing is bound from it.
        return (mCursorAdapter != null && mCursorAdapter.getCursor() != null &&
                !mCursorAdapter.getCursor().isClosed()) ?
                mCursorAdapter.getCount() : 0;

    }

    @Override
    public int getItemViewType(int position) {


        // Every position gets the same type; with no type set, UNKNOWN's ordinal 0 is returned.
        return mItemViewType != null ? mItemViewType.ordinal() : ItemViewType.UNKNOWN.ordinal();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    /**
     * CursorAdapter.swapCursor leaves the old cursor open, while changeCursor below closes it.
     * Neither call notifies the RecyclerView, so callers must do that themselves.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursorAdapter != null) {
            mCursorAdapter.swapCursor(cursor);
        }
    }

    public void changeCursor(Cursor cursor) {
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(cursor);
        }
    }

    public void setOnItemStateChangeListener(ViewHolder.OnItemStateChangeListener onItemStateChangeListener) {
        mOnItemStateChangeListener = onItemStateChangeListener;
    }

    public void setOnGestureListener(ViewHolder.OnGestureListener onGestureListener) {
        mOnGestureListener = onGestureListener;
    }

    public void setItemOnClickListener(ViewHolder.OnItemClickListener onItemOnClickListener) {
        mOnItemClickListerner = onItemOnClickListener;
    }

    /**
     * Returns null for NO_POSITION, for an item that is not a MediaCursorWrapper, or when any step
     * throws; the exception is logged.
     */
    public MediaResource getMediaResourceAtPosition(int position) {

        if (position == RecyclerView.NO_POSITION) return null;

        MediaResource mediaResource = null;

        try {
            // CursorAdapter.getItem moves the cursor and returns the cursor itself, not a copy of
            // the row.
            Object obj = mCursorAdapter.getItem(position);
            if (obj instanceof MediaCursorWrapper) {

                MediaCursorWrapper cursor = (MediaCursorWrapper) obj;
                cursor.moveToPosition(position);
                mediaResource = MediaCursorWrapper.mediaResourceFromCursor(cursor);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getMediaResourceAtPosition: caught exeption: ", e);
        }

        return mediaResource;
    }

    /**
     * The adapter sets the selected flag on every bind. It sets the RecyclerView size only on
     * preview holders, so the size stays 0 on other holders. The listeners are protected so
     * subclasses can call them.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private boolean mSelected;
        protected OnItemStateChangeListener mOnItemStateChangeListener;
        protected OnItemClickListener       mOnClickListener;
        protected OnGestureListener         mOnGestureListener;
        private int mRecyclerViewWidth;
        private int mRecyclerViewHeight;

        public interface OnItemStateChangeListener {
            void onZoomStateChanged(boolean isZooming);
        }

        public interface OnGestureListener {
            boolean onSingleTapConfirmed(View view, MotionEvent motionEvent);
        }


        public interface OnItemClickListener {
            void onClick(View view);
        }

        public ViewHolder(View view) {
            super(view);
        }

        public int getRecyclerViewWidth() {
            return mRecyclerViewWidth;
        }

        public void setRecyclerViewWidth(int recyclerViewWidth) {
            mRecyclerViewWidth = recyclerViewWidth;
        }

        public int getRecyclerViewHeight() {
            return mRecyclerViewHeight;
        }

        public void setRecyclerViewHeight(int recyclerViewHeight) {
            mRecyclerViewHeight = recyclerViewHeight;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public void setOnItemStateChangeListener(OnItemStateChangeListener onItemStateChangeListener) {
            mOnItemStateChangeListener = onItemStateChangeListener;
        }

        public void setOnClickListener(OnItemClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }

        public void setOnGestureListener(OnGestureListener onGestureListener) {
            mOnGestureListener = onGestureListener;
        }

        /**
         * Called with the cursor already moved to position.
         */
        public abstract void bindView(MediaCursorWrapper cursor, int position);
        protected MediaResource getMediaResourceFromCursor(Cursor cursor) {
            throw new IllegalStateException("not implemented");
        }

    }


    /**
     * The ordinals serve as the RecyclerView view-type ints that getItemViewType returns and
     * onCreateViewHolder compares against.
     */
    public enum ItemViewType {
        UNKNOWN, PREVIEW, THUMBNAIL
    };
}

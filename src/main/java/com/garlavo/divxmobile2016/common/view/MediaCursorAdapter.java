/*
 * Feeds rows from a Cursor into a RecyclerView, keeping the cursor in a CursorAdapter that only
 * tracks and counts it while subclass view holders do the binding. Attaching to a RecyclerView
 * records a weak reference to it and picks list or grid holders from its layout manager. Each bind
 * moves the shared cursor to the row and hands it, as a MediaCursor, to the holder. Multi-select
 * calls are forwarded to a MultiSelectState, and the sort flags are stored for subclasses to read.
 */
package com.garlavo.divxmobile2016.common.view;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.MultiSelectState;
import com.garlavo.divxmobile2016.media.MediaCursor;
import com.garlavo.divxmobile2016.media.RecyclerLayout;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class MediaCursorAdapter extends RecyclerView.Adapter<MediaCursorAdapter.ViewHolder> implements MultiSelect {
    private static final String TAG = MediaCursorAdapter.class.getSimpleName();

    /**
     * Gesture callback handed in by the caller and kept for subclasses; the code here does not
     * call it.
     */
    protected final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;
    protected MultiSelectState mMultiSelectState;
    private SimpleDateFormat mFormatter;
    private final CursorAdapter mCursorAdapter;
    /**
     * Starts as LIST_VIEW and is reset each time the adapter attaches to a RecyclerView.
     */
    private RecyclerLayout.ViewType mViewType = RecyclerLayout.ViewType.LIST_VIEW;
    /**
     * Held weakly so the adapter does not keep a RecyclerView alive; null before attaching and
     * after detaching.
     */
    private WeakReference<RecyclerView> mRecyclerViewWeakReference;
    private boolean mIsReverseSort;
    private boolean mIsSortByDate;

    public MediaCursorAdapter(Context context, RecyclerItemGestureListener.OnGestureEvent gestureEventListener) {
        mMultiSelectState = new MultiSelectState();
        mGestureEventListener = gestureEventListener;
        // Use this only as the cursor adapter for consistent handling of cursor. The real binding
        // of the cursor data to view holder is handled by our adapter.
        mCursorAdapter = new CursorAdapter(context, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = new WeakReference<>(recyclerView);
        // A GridLayoutManager selects GRID_VIEW; any other layout manager selects LIST_VIEW.
        mViewType = recyclerView.getLayoutManager() instanceof GridLayoutManager
                ? RecyclerLayout.ViewType.GRID_VIEW : RecyclerLayout.ViewType.LIST_VIEW;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = null;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so one adapter shows only list rows or only grid
        // cells at a time.
        return mViewType.ordinal();
    }


    protected RecyclerView getRecyclerView() {
        return mRecyclerViewWeakReference != null
                ? mRecyclerViewWeakReference.get() : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routes to the subclass factory matching the type from getItemViewType.
        return viewType == RecyclerLayout.ViewType.GRID_VIEW.ordinal()
                ? createGridViewHolder(parent) : createListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCursorAdapter == null) {
            throw new IllegalStateException("cursor adapter cannot be null");
        }
        // The cursor is moved before binding because the holder reads the current row; the cast
        // requires the supplied cursor to be a MediaCursor.
        mCursorAdapter.getCursor().moveToPosition(position);
        Cursor cursor = mCursorAdapter.getCursor();
        holder.bindView((MediaCursor) cursor, position);
    }

    @Override
    public int getItemCount() {
        return mCursorAdapter != null ? mCursorAdapter.getCount() : 0;
    }

    /**
     * Swaps in the new cursor and closes the one it replaces, so callers must not keep using the
     * old cursor. If the same cursor is passed again, swapCursor returns null and nothing is
     * closed.
     */
    public void swapCursor(Cursor newCursor) {
        if (mCursorAdapter != null) {
            Cursor oldCursor = mCursorAdapter.swapCursor(newCursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    public void changeCursor(Cursor newCursor) {
        if (mCursorAdapter != null) {
            // CursorAdapter.changeCursor closes the previous cursor itself.
            mCursorAdapter.changeCursor(newCursor);
        }
    }

    protected abstract ViewHolder createListViewHolder(ViewGroup parent);

    protected abstract ViewHolder createGridViewHolder(ViewGroup parent);

    public boolean isReverseSort() {
        return mIsReverseSort;
    }

    public void setReverseSort(boolean reversedSort) {
        this.mIsReverseSort = reversedSort;
    }

    public boolean isSortByDate() {
        return mIsSortByDate;
    }

    public void setSortByDate(boolean sortByDate) {
        this.mIsSortByDate = sortByDate;
    }

    /**
     * Name sorting clears the date flag while recording the direction.
     */
    public void sortByName(boolean reversedSort) {
        setReverseSort(reversedSort);
        setSortByDate(false);
    }

    public void sortByDate(boolean reversedSort) {
        setReverseSort(reversedSort);
        setSortByDate(true);
    }

    //
    // MultiSelect overrides
    //

    @Override
    public boolean isMultiSelectEnabled() {
        return mMultiSelectState.isEnabled();
    }

    @Override
    public void setMultiSelectEnabled(boolean enabled) {
        mMultiSelectState.setEnabled(enabled);
    }

    @Override
    public void clearSelections() {
        mMultiSelectState.clearSelections();
    }

    @Override
    public int getSelectedItemCount() {
        return mMultiSelectState.getSelectedItemCount();
    }

    @Override
    public List<Integer> getSelectedItemPositions() {
        return mMultiSelectState.getSelectedItems();
    }

    @Override
    public Object getItemAt(int position) {
        try {
            // CursorAdapter.getItem returns the shared cursor already moved to the position. A
            // missing cursor or a cursor that is not a MediaCursor throws, is logged, and ends in
            // a null return.
            MediaCursor cursor = (MediaCursor) mCursorAdapter.getItem(position);

            // Moving again checks that the position is valid, so an out-of-range position returns
            // null. The returned object is the shared cursor, so later moves change the row it
            // points at.
            if (cursor.moveToPosition(position)) {
                return cursor;
            }
        } catch (Exception e) {
            Log.e(TAG, "getItemAt: caught exception: ", e);
        }

        return null;
    }

    //
    // Inner types
    //

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Read once per holder from AppPrefs at construction, so a preference change only affects
         * holders created afterwards.
         */
        private final boolean mShowGridViewTitles;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each new holder's item view fades in and scales up from half size as soon as the
            // holder is created.
            new RecyclerCellAnimator(itemView);
            mShowGridViewTitles = AppPrefs.getShowGridViewTitles();
        }

        public abstract void bindView(MediaCursor cursor, int position);

        /**
         *  Controls the title and overlay backgroundView visibility in {@link android.support.v7.widget.GridLayoutManager} view. The title and backgroundView
         *  are hidden (and not mounted in the layout) when grid view titles are turned off
         *  in the app preferences.
         */
        public void updateGridViewTitleVisibility(@NonNull TextView title, View backgroundPanel) {
            final int visibility = mShowGridViewTitles ?
                    View.VISIBLE : View.GONE;

            title.setVisibility(visibility);

            // The background panel is optional; passing null updates only the title.
            if (backgroundPanel != null) {
                backgroundPanel.setVisibility(visibility);
            }
        }
    }
}

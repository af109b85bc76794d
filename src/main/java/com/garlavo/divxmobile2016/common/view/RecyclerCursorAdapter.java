/*
 * Binds rows of a Cursor to RecyclerView holders, keeping the cursor in a CursorAdapter used only
 * to track and count it while subclass holders do the binding. Attaching records the RecyclerView
 * weakly and chooses list or grid holders from its layout manager. Each bind moves the shared
 * cursor to the row, replays the cell animation and passes the cursor to the holder. swapCursor
 * and changeCursor refresh the whole list, and updateItemByLocalUrl refreshes one row found by
 * scanning the cursor.
 */
package com.garlavo.divxmobile2016.common.view;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.divxmobile2016.common.MultiSelectState;
import com.garlavo.divxmobile2016.media.RecyclerFastScroll;
import com.garlavo.divxmobile2016.media.RecyclerLayout;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class RecyclerCursorAdapter<VH extends RecyclerCursorAdapter.ViewHolder> extends RecyclerView.Adapter<VH> implements RecyclerFastScroll.ScrollIndexPreview {

    /**
     * Held weakly so the adapter does not keep the Context alive; getContext returns null once it
     * is collected.
     */
    private final WeakReference<Context> mContextWeakReference;
    protected final CursorAdapter mCursorAdapter;
    private SimpleDateFormat mFormatter;
    private WeakReference<RecyclerView> mRecyclerViewWeakReference;
    private RecyclerLayout.ViewType mViewType = RecyclerLayout.ViewType.LIST_VIEW;

    protected MultiSelectState mMultiSelectState;
    private boolean mIsReverseSort;
    private boolean mIsSortByDate;

    protected RecyclerCursorAdapter(Context context, Cursor c, int flags) {
        mMultiSelectState = new MultiSelectState();
        mContextWeakReference = new WeakReference<>(context);
        // Use this only as the cursor adapter for consistent handling of cursor. The real binding
        // of the cursor data to view holder is handled by our adapter.
        mCursorAdapter = new CursorAdapter(context, c, flags) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

            }
        };
        // Formats a short month name followed by a four-digit year, using the device's default
        // locale.
        mFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = new WeakReference<>(recyclerView);
        // A GridLayoutManager gives GRID_VIEW and anything else gives LIST_VIEW; that single type
        // is then used for every position.
        mViewType = recyclerView.getLayoutManager() instanceof GridLayoutManager
                ? RecyclerLayout.ViewType.GRID_VIEW : RecyclerLayout.ViewType.LIST_VIEW;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return mViewType.ordinal();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == RecyclerLayout.ViewType.GRID_VIEW.ordinal()
                ? createGridViewHolder(parent) : createListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The cursor is positioned first because holders read the current row; without this a
        // holder would read whatever row the cursor last pointed at.
        mCursorAdapter.getCursor().moveToPosition(position);
        // The entry animation replays on each bind, including when a recycled holder is bound
        // again.
        new RecyclerCellAnimator(holder.itemView);
        holder.bindView(mCursorAdapter.getCursor(), position);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerViewWeakReference != null ? mRecyclerViewWeakReference.get() : null;
    }

    public RecyclerLayout.ViewType getViewType() {
        return mViewType;
    }

    protected Context getContext() {
        return mContextWeakReference.get();
    }

    public void swapCursor(Cursor newCursor) {
        // Unlike changeCursor, this does not close the replaced cursor; the caller still owns it.
        mCursorAdapter.swapCursor(newCursor);
        notifyDataSetChanged();
    }

    public void changeCursor(Cursor newCursor) {
        // changeCursor closes the previous cursor, and the notify call then rebinds every visible
        // row.
        mCursorAdapter.changeCursor(newCursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int c = 0;
        try {
            c = mCursorAdapter.getCount();
        } catch (StaleDataException ex) {
            // a stale cursor counts as empty
        }
        return c;
    }

    protected abstract VH createListViewHolder(ViewGroup parent);

    protected abstract VH createGridViewHolder(ViewGroup parent);

    /***
     * Notifies a change for the first row whose local url (column 1) matches the given one.
     * @param localUri of the video
     */
    public void updateItemByLocalUrl(String localUri) {
        // without a path no row can match
        if (localUri == null || localUri.isEmpty()) {
            return;
        }

        // Scans from the first row, and only the first match is notified, so later rows with the
        // same path are not refreshed.
        Cursor mediaCursor = mCursorAdapter.getCursor();
        if (mediaCursor != null) {
            // An empty cursor has no first row, so there is nothing to scan.
            if (!mediaCursor.moveToFirst()) {
                return;
            }

            do {
                // Column 1 is compared exactly with compareTo, so paths that differ only in letter
                // case do not match.
                String mediaCursorPath = mediaCursor.getString(1);
                if (mediaCursorPath != null) {
                    if (localUri.compareTo(mediaCursorPath) == 0) {
                        // The cursor is left on the matched row; onBindViewHolder repositions it
                        // before reading, so binding is unaffected.
                        notifyItemChanged(mediaCursor.getPosition());
                        return;
                    }
                }

            } while (mediaCursor.moveToNext());
        }
    }

    public SimpleDateFormat getFormatter() {
        // Returns the one shared formatter instance; SimpleDateFormat is not thread-safe, so use
        // it from a single thread.
        return mFormatter;
    }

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

    //
    // Inner types
    //

    public abstract class ViewHolder extends RecyclerView.ViewHolder {
        private boolean mShowGridViewTitles;

        public ViewHolder(View itemView) {
            super(itemView);
            // Read from AppPrefs once per holder, so changing the preference affects only holders
            // created later.
            mShowGridViewTitles = AppPrefs.getShowGridViewTitles();
        }

        public abstract void bindView(Cursor cursor, int position);

        /**
         * Controls the title and overlay backgroundView visibility in {@link android.support.v7.widget.GridLayoutManager} view. The title and backgroundView
         * are hidden (and not mounted in the layout) when grid view titles are turned off
         * in the app preferences.
         */
        public void updateGridViewTitleVisibility(@NonNull TextView title, View backgroundPanel) {
            final int visibility = mShowGridViewTitles ?
                    View.VISIBLE : View.GONE;

            title.setVisibility(visibility);

            // A null background panel means only the title changes.
            if (backgroundPanel != null) {
                backgroundPanel.setVisibility(visibility);
            }
        }
    }
}

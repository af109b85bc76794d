/*
 * Base for RecyclerView adapters whose subclasses supply list and grid view holders and bind rows
 * by position. Attaching records a weak reference to the RecyclerView and sets a single list or
 * grid view type from its layout manager, and that type decides which factory onCreateViewHolder
 * calls. Every bind replays the cell entry animation before the holder binds its row. Sort flags
 * and a MultiSelectState are kept here for subclasses.
 */
package com.garlavo.divxmobile2016.common.view;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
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

public abstract class RecyclerAdapter<VH extends RecyclerAdapter.ViewHolder> extends RecyclerView.Adapter<VH> implements RecyclerFastScroll.ScrollIndexPreview {

    protected MultiSelectState mMultiSelectState;
    private boolean mIsReverseSort;
    private boolean mIsSortByDate;
    private RecyclerLayout.ViewType mViewType = RecyclerLayout.ViewType.LIST_VIEW;
    /**
     * Weak so that the adapter does not keep a RecyclerView alive; cleared on detach, so
     * getRecyclerView returns null after that.
     */
    private WeakReference<RecyclerView> mRecyclerViewWeakReference;

    public RecyclerAdapter() {
        mMultiSelectState = new MultiSelectState();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerViewWeakReference = new WeakReference<>(recyclerView);
        // Example: a GridLayoutManager yields GRID_VIEW, so onCreateViewHolder calls
        // createGridViewHolder; a LinearLayoutManager yields LIST_VIEW.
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
        // Same type for every position, since the whole list switches layout together.
        return mViewType.ordinal();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == RecyclerLayout.ViewType.GRID_VIEW.ordinal() ? createGridViewHolder(parent) : createListViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The animation starts on every bind, so recycled holders animate again when scrolled back
        // into view; it also ran once when the holder was constructed.
        new RecyclerCellAnimator(holder.itemView);
        holder.bindView(position);
    }

    public RecyclerLayout.ViewType getViewType() {
        return mViewType;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerViewWeakReference != null ? mRecyclerViewWeakReference.get() : null;
    }

    protected abstract VH createListViewHolder(ViewGroup parent);

    protected abstract VH createGridViewHolder(ViewGroup parent);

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
     * Overrides must call this so that the stored flags match the chosen sort.
     */
    @CallSuper
    protected void sortByName(boolean reversedSort) {
        setReverseSort(reversedSort);
        setSortByDate(false);
    }

    @CallSuper
    protected void sortByDate(boolean reversedSort) {
        setReverseSort(reversedSort);
        setSortByDate(true);
    }

    //
    // Inner types
    //

    public abstract class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Taken from AppPrefs when the holder is created and not refreshed afterwards.
         */
        private boolean mShowGridViewTitles;

        /**
         * As an inner class, each holder is tied to an adapter instance, so subclasses construct
         * it through one.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            new RecyclerCellAnimator(itemView);
            mShowGridViewTitles = AppPrefs.getShowGridViewTitles();
        }

        public abstract void bindView(int position);

        /**
         * Controls the title and overlay backgroundView visibility in {@link android.support.v7.widget.GridLayoutManager} view. The title and backgroundView
         * are hidden (and not mounted in the layout) when grid view titles are turned off
         * in the app preferences.
         */
        public void updateGridViewTitleVisibility(@NonNull TextView title, View backgroundPanel) {
            final int visibility = mShowGridViewTitles ?
                    View.VISIBLE : View.GONE;

            title.setVisibility(visibility);

            // A null background panel leaves only the title updated.
            if (backgroundPanel != null) {
                backgroundPanel.setVisibility(visibility);
            }
        }
    }
}

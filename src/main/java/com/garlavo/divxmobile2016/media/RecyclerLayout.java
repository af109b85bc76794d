/*
 * Pairs a LinearLayoutManager with a list-or-grid tag and applies the given orientation when it is
 * built. The other methods forward scrolling, first-visible lookup and state save and restore to
 * the manager, with null guards.
 */
package com.garlavo.divxmobile2016.media;

import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;

public class RecyclerLayout
{
    private final LinearLayoutManager mLayoutManager;
    private final ViewType mViewType;

    public enum ViewType
    {
        LIST_VIEW,
        GRID_VIEW
    }

    public RecyclerLayout(LinearLayoutManager layoutManager, ViewType viewType, int orientation)
    {
        mLayoutManager = layoutManager;
        // The orientation is fixed here, for example LinearLayoutManager.VERTICAL.
        mLayoutManager.setOrientation(orientation);
        mViewType = viewType;
    }

    public LinearLayoutManager getLayoutManager()
    {
        return mLayoutManager;
    }

    public ViewType getViewType()
    {
        return mViewType;
    }

    public int findFirstVisibleItemPosition()
    {
        // The manager returns RecyclerView.NO_POSITION (-1) when no item is visible.
        return mLayoutManager != null ? mLayoutManager.findFirstVisibleItemPosition() : 0;
    }

    public void onRestoreInstanceState(Parcelable parcelable)
    {
        if (mLayoutManager != null)
            mLayoutManager.onRestoreInstanceState(parcelable);
    }

    public Parcelable onSaveInstanceState()
    {
        return mLayoutManager != null ? mLayoutManager.onSaveInstanceState() : null;
    }

    public void scrollToPositionWithOffset(int position, int offset)
    {
        if (mLayoutManager != null)
            mLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    public final boolean isListView()
    {
        // This compares only the tag; it says nothing about the manager's actual class.
        return mViewType.equals(ViewType.LIST_VIEW);
    }

    public final boolean isGridView()
    {
        return mViewType.equals(ViewType.GRID_VIEW);
    }
}

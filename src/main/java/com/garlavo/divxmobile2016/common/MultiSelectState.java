/*
 * Keeps an on/off flag and a sorted set of selected positions. The two are independent, so
 * switching the mode off keeps the selections until clearSelections is called.
 */
package com.garlavo.divxmobile2016.common;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Multi-select mode of an adapter: whether it is on, and which item positions are selected.
 * Selected positions are handed out in ascending order.
 */
public class MultiSelectState {

    private boolean mEnabled;
    /**
     * A TreeSet keeps positions unique and ascending, so taps on 9, 2 and 5 are handed out as [2,
     * 5, 9].
     */
    private final TreeSet<Integer> mSelections = new TreeSet<>();

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void clearSelections() {
        mSelections.clear();
    }

    public int getSelectedItemCount() {
        return mSelections.size();
    }

    public List<Integer> getSelectedItems() {
        // Returns a copy, so callers can act on these positions without changing the state while
        // they iterate.
        return new ArrayList<>(mSelections);
    }

    public boolean isSelected(int position) {
        return mSelections.contains(position);
    }

    /**
     * Selects the position, or deselects it when it is already selected.
     */
    public void toggleSelection(int position) {
        // remove returns false when the position is absent, so a single lookup decides the
        // outcome: toggling 3 twice leaves it unselected.
        if (!mSelections.remove(position)) {
            mSelections.add(position);
        }
    }
}

/*
 * Contract for a list whose multi-selection can be toggled, queried by position and count, and
 * cleared.
 */
package com.garlavo.divxmobile2016.common;

import java.util.List;

public interface MultiSelect {

    public void setMultiSelectEnabled(boolean enabled);

    public boolean isMultiSelectEnabled();

    public List<Integer> getSelectedItemPositions();

    public int getSelectedItemCount();

    public Object getItemAt(int position);

    public void clearSelections();
}

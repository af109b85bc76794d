/*
 * Checks that toggling a position twice unselects it, that selected positions come back in
 * ascending order, and that clearing empties the set.
 */
package com.garlavo.divxmobile2016.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The adapters' multi-select: a tap toggles a position, actions run on the selected positions. */
public class MultiSelectStateTest {

    @Test
    public void toggleSelectsAndDeselectsAndListsPositionsInOrder() {
        MultiSelectState state = new MultiSelectState();
        state.toggleSelection(7);
        state.toggleSelection(2);
        state.toggleSelection(4);
        // The second toggle of 4 undoes the first.
        state.toggleSelection(4);

        assertTrue(state.isSelected(7));
        assertFalse(state.isSelected(4));
        assertEquals(2, state.getSelectedItemCount());
        // Tapped as 7 then 2, listed as [2, 7]: ascending, not tap order.
        assertEquals(Arrays.asList(2, 7), state.getSelectedItems());

        state.clearSelections();
        assertEquals(0, state.getSelectedItemCount());
        assertFalse(state.isSelected(7));
    }
}

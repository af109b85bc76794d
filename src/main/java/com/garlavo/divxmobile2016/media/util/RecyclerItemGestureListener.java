/*
 * Declares callbacks for a tap or long press on a list item at a given position.
 */
package com.garlavo.divxmobile2016.media.util;

import android.view.View;

public class RecyclerItemGestureListener {

    public interface OnGestureEvent {
        void onItemClick(View view, int position);
        void onItemLongPress(View view, int position);
    }
}

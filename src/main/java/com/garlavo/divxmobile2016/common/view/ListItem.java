/*
 * Contract for rows an adapter can render: each supplies its data, builds or rebinds its own view,
 * and reports a view type.
 */
package com.garlavo.divxmobile2016.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public interface ListItem extends Serializable {
    Object getData();
    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
    int getViewType();

    //
    // Inner types
    //

    enum ItemType {
        HEADER,
        ITEM
    }
}

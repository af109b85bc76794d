/*
 * Shows a bottom-anchored dialog listing header and action rows, and reports a tap on an action
 * row to one registered listener. The constructor inflates the dialog layout, makes a tap on the
 * outer container dismiss it, and binds a ListView to a list adapter backed by the shared
 * mListItems list. addItems replaces that list and notifies the adapter, and show sizes the window
 * to full width before displaying it.
 */
package com.garlavo.divxmobile2016.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garlavo.divxmobile2016.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet {

    /**
     * Themed dialog created once in the constructor; show, dismiss and isShowing all act on this
     * one instance.
     */
    protected final Dialog mDialog;
    /**
     * Backing list shared with mAdapter, so edits here change what the ListView shows once the
     * adapter is notified.
     */
    protected final List<ListItem> mListItems;
    protected ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    public ActionSheet(Context context) {
        mDialog = new Dialog(context, R.style.AppTheme_ActionSheet);
        mDialog.setContentView(R.layout.actionsheet_media);

        final View container = mDialog.findViewById(R.id.actionsheet_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mListItems = new ArrayList<>();
        mAdapter = new ListAdapter(context, R.layout.actionsheet_listitem_media, mListItems);
        ListView listView = (ListView) mDialog.findViewById(R.id.bottom_sheet_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet closes on any row tap, headers included, before the listener is
                // consulted.
                dismiss();
                ListItem item = mListItems.get(position);
                // Only rows whose view type is ITEM reach the listener; header rows report HEADER
                // and are ignored.
                if (mOnItemClickListener != null && item != null && item.getViewType() ==
                        ListItem.ItemType.ITEM.ordinal()) {
                    mOnItemClickListener.onItemClicked(item);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void addItems(List<ActionSheetCommandListItem> items) {
        // Clearing first makes this a replace, not an append.
        mListItems.clear();
        mListItems.addAll(items);
        mAdapter.notifyDataSetChanged();
    }

    public void changeItemText(String oldText, String newText) {
        // Only the first ActionSheetListItem whose text equals oldText is changed; later rows with
        // the same text keep it.
        for (ListItem item : mListItems) {
            if (item instanceof ActionSheetListItem) {
                ActionSheetListItem actionSheetListItem = (ActionSheetListItem) item;
                if (actionSheetListItem.getActionText().equals(oldText)) {
                    actionSheetListItem.setActionText(newText);
                    break;
                }
            }
        }
    }

    public void show() {
        // Layout and gravity are set on every show, so the sheet spans the screen width, wraps its
        // content height and sits at the bottom.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    //
    // Inner types
    //

    public interface OnItemClickListener {
        void onItemClicked(ListItem item);
    }
}

/*
 * A TextView that shows the title of the selected row. A click builds an AlertDialog with one
 * single-choice item per row, each title followed by its description on a new line. The chosen
 * position goes to onItemClick, which subclasses override and whose base version closes the
 * dialog. setSelection only stores the position, so notifyDataSetChanged must follow to update the
 * text.
 */
package com.garlavo.media.control.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the title of the selected row; a click opens the list of all rows, and choosing one calls
 * onItemClick. Subclasses give the rows through getCount, getTitle and getDescription.
 */
public abstract class CommonListSelector extends TextView
{
    /**
     * Index of the checked row; it is shown as the text and preselected in the dialog, and it
     * starts at 0.
     */
    private int mSelection;

    /**
     * Set when the list opens and cleared in onItemClick, so the base onItemClick can dismiss the
     * list it opened.
     */
    private AlertDialog mDialog;

    public CommonListSelector(Context context)
    {
        this(context, null);
    }

    public CommonListSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showList();
            }
        });
    }

    protected abstract int getCount();

    protected abstract CharSequence getTitle(int position);

    /** A second line under the title, or null for none. */
    protected abstract CharSequence getDescription(int position);

    /** Called when a row is chosen from the list; the list closes. */
    protected void onItemClick(int position)
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void setSelection(int position)
    {
        mSelection = position;
    }

    /** Shows the selected row's title again after the rows or the selection changed. */
    public void notifyDataSetChanged()
    {
        // When the selection is past the last row, for example 2 with a count of 2, the text is
        // cleared instead of reading a missing row.
        setText(mSelection < getCount() ? getTitle(mSelection) : null);
    }

    private void showList()
    {
        CharSequence[] items = new CharSequence[getCount()];
        for (int i = 0; i < items.length; i++)
        {
            CharSequence description = getDescription(i);
            // TextUtils.concat keeps any styling spans of the title and the description.
            items[i] = description == null ? getTitle(i) : TextUtils.concat(getTitle(i), "\n", description);
        }
        mDialog = new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(items, mSelection, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onItemClick(which);
                    }
                })
                .show();
    }
}

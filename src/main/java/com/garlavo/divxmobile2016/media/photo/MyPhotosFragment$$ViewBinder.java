/*
 * Looks up the fragment's photo list and empty-message text view in the inflated layout, casts
 * them and stores them in its fields; unbind clears both fields.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;

public class MyPhotosFragment$$ViewBinder<T extends MyPhotosFragment>
        implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(final ButterKnife.Finder finder,
                     final T target,
                     Object source)
    {
        View view;
        // A required lookup fails when the id is missing from the layout; the quoted field name is
        // used in that failure's message.
        view = (View)finder.findRequiredView(source, R.id.myphotos_listview, "field 'mListView'");
        target.mListView = (ListView)finder.castView(view, R.id.myphotos_listview, "field 'mListView'");
        view = (View)finder.findRequiredView(source,
            R.id.myphotos_empty_textview,
            "field 'mEmptyMessage'");
        target.mEmptyMessage = (TextView)finder.castView(view,
            R.id.myphotos_empty_textview,
            "field 'mEmptyMessage'");
    }

    @Override
    public void unbind(final T target)
    {
        target.mListView = null;
        target.mEmptyMessage = null;
    }
}

/*
 * Binds a DmsListItem holder's image and title fields to the views with the matching ids inside
 * the source view, and findRequiredView fails if either view is missing. unbind nulls both fields
 * so the holder no longer references the views.
 */
package com.garlavo.divxmobile2016.dms;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.landatix.util.NetworkImageView;
import com.garlavo.divxmobile2016.R;

public class DmsListItem$ViewHolder$$ViewBinder<T extends DmsListItem.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.dms_imageview, "field 'image'");
        target.image = finder.castView(view, R.id.dms_imageview, "field 'image'");
        view = finder.findRequiredView(source, R.id.dms_title_textview, "field 'title'");
        target.title = finder.castView(view, R.id.dms_title_textview, "field 'title'");
    }

    @Override
    public void unbind(T target) {
        target.image = null;
        target.title = null;
    }
}

package com.garlavo.divxmobile2016.media.pager;

import android.view.View;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;

/**
 * Binds both views of the holder; each one is required, so the layout must contain poster_image
 * and cast_image.
 */
public class PosterListItem$ViewHolder$$ViewBinder<T extends com.garlavo.divxmobile2016.media.pager.PosterListItem.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.poster_image, "field 'poster'");
    target.poster = finder.castView(view, R.id.poster_image, "field 'poster'");
    view = finder.findRequiredView(source, R.id.cast_image, "field 'casting'");
    target.casting = finder.castView(view, R.id.cast_image, "field 'casting'");
  }

  @Override
  public void unbind(T target) {
    // Clears both references so the holder no longer keeps the views.
    target.poster = null;
    target.casting = null;
  }
}

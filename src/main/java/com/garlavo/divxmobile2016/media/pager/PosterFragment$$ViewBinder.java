/*
 * Binds PosterFragment's poster image field to the poster_image view found in the given source,
 * with the finder failing if that view is absent, and clears the field again on unbind.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.view.View;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;

public class PosterFragment$$ViewBinder<T extends com.garlavo.divxmobile2016.media.pager.PosterFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.poster_image, "field 'mPosterImage'");
    target.mPosterImage = finder.castView(view, R.id.poster_image, "field 'mPosterImage'");
  }

  @Override
  public void unbind(T target) {
    target.mPosterImage = null;
  }
}

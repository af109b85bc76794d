/*
 * Binds the fragment's single required view pager by id when the view is created and clears the
 * field again on unbind.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;

public class PhotoViewerFragment$$ViewBinder<T extends PhotoViewerFragment>  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.photo_viewpager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.photo_viewpager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}

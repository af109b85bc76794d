/*
 * Binds the four views that PhotoControllerFragment marks with @Bind, looking each one up by id in
 * the inflated layout, and clears those fields again on unbind. Each lookup is required, so the
 * layout must contain every one of the four ids.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.pager.ImagePagerContainer;

public class PhotoControllerFragment$$ViewBinder<T extends PhotoControllerFragment>  implements ButterKnife.ViewBinder<T> {
  /**
   * Looks up and casts the views in field order, using each field's name in the failure message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover_flow_container, "field 'mCoverflowContainer'");
    target.mCoverflowContainer = (ImageView) finder.castView(view, R.id.cover_flow_container, "field 'mCoverflowContainer'");
    view = finder.findRequiredView(source, R.id.image_pager_container, "field 'mImagePagerContainer'");
    target.mImagePagerContainer = (ImagePagerContainer) finder.castView(view, R.id.image_pager_container, "field 'mImagePagerContainer'");
    view = finder.findRequiredView(source, R.id.cast_image, "field 'mCastImage'");
    // The field is a plain View, so the found view is stored without a cast.
    target.mCastImage = view;
    view = finder.findRequiredView(source, R.id.slideshow_control_play, "field 'mButtonPlay'");
    target.mButtonPlay = (ImageButton) finder.castView(view, R.id.slideshow_control_play, "field 'mButtonPlay'");
  }

  /**
   * Drops the references so the fragment no longer holds the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mCoverflowContainer = null;
    target.mImagePagerContainer = null;
    target.mCastImage = null;
    target.mButtonPlay = null;
  }
}

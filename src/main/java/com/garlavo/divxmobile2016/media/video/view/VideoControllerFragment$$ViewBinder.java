/*
 * Butter Knife view binder for VideoControllerFragment that fills each of its @Bind fields from
 * the inflated view tree. bind finds each required view by id in the source and casts it to the
 * field's type. The description string names the field, so a missing view fails with an exception
 * that says which field could not be bound. unbind clears the same seven fields, so the fragment
 * stops holding views after they are gone.
 */
package com.garlavo.divxmobile2016.media.video.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.pager.ImagePagerContainer;

public class VideoControllerFragment$$ViewBinder<T extends VideoControllerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup and cast pair must use the same id as the field's @Bind annotation in the
    // fragment.
    view = finder.findRequiredView(source, R.id.cover_flow_container, "field 'mCoverflowContainer'");
    target.mCoverflowContainer = finder.castView(view, R.id.cover_flow_container, "field 'mCoverflowContainer'");
    view = finder.findRequiredView(source, R.id.image_pager_container, "field 'mImagePagerContainer'");
    target.mImagePagerContainer = finder.castView(view, R.id.image_pager_container, "field 'mImagePagerContainer'");
    view = finder.findRequiredView(source, R.id.play_control_play, "field 'mPlayButton'");
    target.mPlayButton = finder.castView(view, R.id.play_control_play, "field 'mPlayButton'");
    view = finder.findRequiredView(source, R.id.play_control_seekbar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.play_control_seekbar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.position_view, "field 'mPositionView'");
    target.mPositionView = finder.castView(view, R.id.position_view, "field 'mPositionView'");
    view = finder.findRequiredView(source, R.id.duration_view, "field 'mDurationView'");
    target.mDurationView = finder.castView(view, R.id.duration_view, "field 'mDurationView'");
    view = finder.findRequiredView(source, R.id.cast_image, "field 'mCastImage'");
    // mCastImage is declared as a plain View, so the found view is assigned without a cast.
    target.mCastImage = view;
  }

  /**
   * Must null exactly the fields that bind sets, or the fragment keeps references to views after
   * its view hierarchy is gone.
   */
  @Override public void unbind(T target) {
    target.mCoverflowContainer = null;
    target.mImagePagerContainer = null;
    target.mPlayButton = null;
    target.mSeekBar = null;
    target.mPositionView = null;
    target.mDurationView = null;
    target.mCastImage = null;
  }
}

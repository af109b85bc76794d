/*
 * Connects MainFragment's six view fields and three tap handlers to the views of an inflated
 * layout, and clears those fields again on unbind. bind looks up each view by resource ID in the
 * given source, casts it to the field's type and stores it on the target. The three layout
 * containers are not stored; they only get click listeners that forward to the target's handler
 * methods. Each description string names the field or method a lookup serves, for the error raised
 * when a required view is absent.
 */
package com.garlavo.divxmobile2016;

import android.view.View;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class MainFragment$$ViewBinder<T extends com.garlavo.divxmobile2016.MainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so a layout that lacks one of these IDs makes bind fail rather
    // than leave a null field on the target.
    view = finder.findRequiredView(source, R.id.media_servers_imageview, "field 'mMediaServersImageView'");
    target.mMediaServersImageView = finder.castView(view, R.id.media_servers_imageview, "field 'mMediaServersImageView'");
    view = finder.findRequiredView(source, R.id.myvideos_imageview, "field 'mMyVideosImageView'");
    target.mMyVideosImageView = finder.castView(view, R.id.myvideos_imageview, "field 'mMyVideosImageView'");
    view = finder.findRequiredView(source, R.id.myphotos_imageview, "field 'mMyPhotosImageView'");
    target.mMyPhotosImageView = finder.castView(view, R.id.myphotos_imageview, "field 'mMyPhotosImageView'");
    view = finder.findRequiredView(source, R.id.media_servers_count, "field 'mMediaServersCount'");
    target.mMediaServersCount = finder.castView(view, R.id.media_servers_count, "field 'mMediaServersCount'");
    view = finder.findRequiredView(source, R.id.myvideos_count, "field 'mMyVideosCount'");
    target.mMyVideosCount = finder.castView(view, R.id.myvideos_count, "field 'mMyVideosCount'");
    view = finder.findRequiredView(source, R.id.myphotos_count, "field 'mMyPhotosCount'");
    target.mMyPhotosCount = finder.castView(view, R.id.myphotos_count, "field 'mMyPhotosCount'");
    view = finder.findRequiredView(source, R.id.media_servers_layout, "method 'onMediaServersLayoutClicked'");
    // The debouncing listener ignores a second tap that arrives right after the first, so a quick
    // double tap opens only one screen.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onMediaServersLayoutClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.myvideos_layout, "method 'onMyVideosLayoutClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onMyVideosLayoutClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.myphotos_layout, "method 'onMyPhotosLayoutClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onMyPhotosLayoutClicked(p0);
        }
      });
  }

  /**
   * Only the six view fields are cleared; the click listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.mMediaServersImageView = null;
    target.mMyVideosImageView = null;
    target.mMyPhotosImageView = null;
    target.mMediaServersCount = null;
    target.mMyVideosCount = null;
    target.mMyPhotosCount = null;
  }
}

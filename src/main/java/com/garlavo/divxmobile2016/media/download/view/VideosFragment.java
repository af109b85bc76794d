/*
 * Shows the downloaded videos from the media database as a list and reloads that list when the
 * database changes. onCreate builds the adapter, and loadData asks a MediaLoader for a video
 * cursor in the current sort order, then swaps that cursor into the adapter on the UI thread.
 * Local media-database broadcasts and event-bus events from downloads and uploads schedule reloads
 * or row redraws through a shared Handler and Runnable that onStart creates and onPause and onStop
 * cancel or tear down. A tap shows a cancel dialog or an action sheet, depending on the file's
 * transfer status, which is keyed by the hash of its local path.
 */
package com.garlavo.divxmobile2016.media.download.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.CursorItemUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.view.ActionSheet;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.database.BaseMediaLoader;
import com.garlavo.divxmobile2016.database.MediaContract;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaLoader;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.RecyclerFragment;
import com.garlavo.divxmobile2016.media.download.EnumDownloadsService;
import com.garlavo.divxmobile2016.media.download.FileDownloadEvent;
import com.garlavo.divxmobile2016.media.util.MediaInfoDialog;
import com.garlavo.divxmobile2016.upload.CancelActionDialog;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VideosFragment extends RecyclerFragment {

  private static final String TAG = VideosFragment.class.getSimpleName();
  /**
   * Delay in milliseconds before a reload after an insert, delete or refresh broadcast.
   */
  private static final int LOADING_DELAY = 1000;
  private List<ActionSheetCommandListItem> mCommandList;
  private DownloadsVideoAdapter mAdapter;
  private ActionSheet mBottomSheet;
  /**
   * Position of the last tapped row, also passed to the loader as its starting item index.
   */
  private int mSelectedItemIndex;
  private Receiver mReceiver;
  private Handler mVideoSyncHandler;
  private Runnable mVideoSyncRunnable;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAdapter = new DownloadsVideoAdapter(getContext(), this);
    mReceiver = new Receiver();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_downloads_listview_videos, container, false);

    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.downloads_videos_recycler_view);
    setRecyclerView(recyclerView);

    TextView emptyMessage = (TextView) rootView.findViewById(R.id.downloads_videos_empty_textview);
    setEmptyMessage(emptyMessage);
    updateEmptyMessageVisibility();

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // A new handler and runnable are built on every start, so the receiver registered below always
    // posts to the current pair.
    mVideoSyncHandler = new Handler();
    mVideoSyncRunnable = new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null) {
          loadData();
          // Posting several delayed copies of this runnable is allowed, and the first copy to run
          // removes the rest. A burst of broadcasts within one second therefore gives one reload
          // rather than one reload per event.
          mVideoSyncHandler.removeCallbacks(mVideoSyncRunnable);
        }
      }
    };
    // Broadcasts are received only between onStart and onStop, and only for the media-database
    // category.
    IntentFilter filter = new IntentFilter(LocalBroadcaster.ACTION_BROADCAST);
    filter.addCategory(LocalBroadcaster.CATEGORY_MEDIA_DATABASE);
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
  }

  @Override
  public void onResume() {
    super.onResume();
    mAdapter.notifyDataSetChanged();
    // The downloads enumeration service is started again on every resume.
    final Intent intent = new Intent(getActivity(), EnumDownloadsService.class);
    getActivity().startService(intent);

    if (mAdapter != null) {
      mAdapter.setReverseSort(getReverseSort());
      mAdapter.setSortByDate(getSortByDate());
    }

    // The public Downloads directory is created only when external storage is mounted; mkdirs
    // leaves an existing directory as it is.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File path = Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DOWNLOADS);
      path.mkdirs();
    }
  }

  @Override
  public void onPause() {
    // Clears the static flag on the service class each time the fragment pauses.
    EnumDownloadsService.sIsServiceOn = false;
    // Drops any pending reload so that none runs while the fragment is paused.
    mVideoSyncHandler.removeCallbacks(mVideoSyncRunnable);
    super.onPause();
  }

  @Override
  public void onStop() {
    // Releasing the cursor leaves the list empty until the next loadData after a restart.
    mAdapter.swapCursor(null);
    mAdapter.notifyDataSetChanged();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    super.onStop();
  }

  @Override
  protected String getClassTag() {
    return TAG;
  }

  @Override
  protected String getActionBarTitle() {
    return null;
  }

  @Override
  protected String getScreenNameForTracking() {
    return "android-downloads-videos";
  }

  @Override
  protected String getTrackingCategoryForUI() {
    return "android-ui-downloads-videos";
  }

  @Override
  protected int getMenuLayoutResourceId() {
    return R.menu.menu_content_views;
  }

  @Override
  protected RecyclerView.Adapter getAdapter() {
    return mAdapter;
  }

  @Override
  protected void registerEventBus() {
    EventBus.getInstance().register(this);
  }

  @Override
  protected void unregisterEventBus() {
    EventBus.getInstance().unregister(this);
  }

  @Override
  protected void sortByName(boolean reverseSort) {
    mAdapter.sortByName(reverseSort);
    loadData();
  }

  @Override
  protected void sortByDate(boolean reverseSort) {
    mAdapter.sortByDate(reverseSort);
    loadData();
  }

  @Override
  protected boolean canStartMutiSelect() {
    // Multi-select is allowed only when the list has at least one item.
    return mAdapter.getItemCount() > 0;
  }

  @Override
  protected List<ActionSheetCommandListItem> getMultiSelectActions() {
    List<ActionSheetCommandListItem> actionItems = new ArrayList<>();
    actionItems.add(createMultiSelectDeleteCommand());
    // The upload command is added only while the fragment is attached, after the app's current
    // activity is set to this one; delete is always offered.
    if (getActivity() != null && isAdded()) {
      DivXMobileApp.getInstance().setCurrentActivity(getActivity());
      actionItems.add(createMultiSelectUploadCommand());
    }
    return actionItems;
  }

  /**
   * The list supplied here is what onItemClick places in each new action sheet, so it must be set
   * before the first tap.
   */
  public void setActionSheetCommands(List<ActionSheetCommandListItem> commandList) {
    mCommandList = commandList;
  }

  /*
 * Clears the status of the file with the given tracking tag if status is 1, -1 or 4
 *
 */
  private void clearItemStatus(int trackingTag) {
    int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
    if (status == Media.FileStatus.COMPLETE || status == Media.FileStatus.ERROR
        || status == Media.FileStatus.CANCELED) {
      DivXMobileApp.getInstance().clearFileStatus(trackingTag);
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    mSelectedItemIndex = position;
    final MediaCursorWrapper cursorWrapper = (MediaCursorWrapper) mAdapter.getItemAt(position);
    final String localUrl = cursorWrapper.getLocalUrl();
    // The tracking tag is the hash code of the local path, the same key the status lookups and the
    // cancel dialog use. Two paths with equal hashes would share one status.
    final int trackingTag = localUrl.hashCode();
    // The upload status is checked before the download status; a file that is in neither state
    // gets the action sheet instead.
    if (DivXMobileApp.getInstance().getFileStatus(trackingTag) == Media.FileStatus.UPLOADING) {
      CancelActionDialog dialog = new CancelActionDialog.Builder(getActivity())
          .title(getActivity().getString(R.string.dialog_title_cancel_upload))
          .message(getActivity().getString(R.string.dialog_message_confirm_cancel_upload))
          .filePath(localUrl).trackingTag(trackingTag)
          .create(Media.FileStatus.UPLOADING);
      dialog.show();
    } else if (DivXMobileApp.getInstance().getFileStatus(trackingTag) == Media.FileStatus.DOWNLOADING) {
      CancelActionDialog dialog = new CancelActionDialog.Builder(getActivity())
          .title(getActivity().getString(R.string.dialog_title_cancel_download))
          .message(getActivity().getString(R.string.dialog_message_confirm_cancel_download))
          .filePath(localUrl).trackingTag(trackingTag)
          .create(Media.FileStatus.DOWNLOADING);
      dialog.show();
    } else {
      // A finished, failed or canceled status is cleared before the sheet opens.
      clearItemStatus(trackingTag);
      mBottomSheet = new ActionSheet(getActivity());
      mBottomSheet.addItems(mCommandList);
      // On this list the "view on phone" command is relabelled as "play on phone".
      mBottomSheet
          .changeItemText(getString(R.string.action_view_on_phone),
              getString(R.string.action_play_on_phone));
      mBottomSheet.setOnItemClickListener(new ActionSheet.OnItemClickListener() {
        @Override
        public void onItemClicked(ListItem listItem) {
          final ActionSheetCommandListItem action = (ActionSheetCommandListItem) listItem;
          if (action.getCommand() != null) {
            try {
              // The resource is built when an action is chosen, from the cursor captured at tap
              // time. If the adapter has since swapped cursors, that read can throw
              // StaleDataException, which is only logged.
              final MediaResource mediaResource = MediaCursorWrapper.mediaResourceFromCursor(cursorWrapper);
              if (mediaResource != null) {
                action.getCommand().execute(mediaResource);
              } else {
                EventBus.getInstance().post(new SnackbarEvent(getString(R.string.snackbar_message_invalid_media_item)));
              }
            } catch (Resources.NotFoundException e) {
              // local file was not found, remove the db entry
              final int rowsDeleted = MediaDbHelper
                  .getInstance()
                  .deleteMediaItem(cursorWrapper.getLocalUrl());
              // DELETE is broadcast only when a row was actually removed, and the receiver turns
              // it into a delayed reload.
              if (rowsDeleted > 0) {
                LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.DELETE);
              }
            } catch (StaleDataException e) {
              Log.e(TAG, "onItemClick: caught exception: ", e);
            }
          }
        }
      });
      mBottomSheet.show();
    }
  }

  @Override
  public void onItemLongPress(View view, int position) {
    try {
      final MediaCursorWrapper cursorWrapper = (MediaCursorWrapper) mAdapter.getItemAt(position);
      final MediaResource mediaResource = MediaCursorWrapper.mediaResourceFromCursor(cursorWrapper);
      // Any failure while reading the row or showing the dialog is logged, and no dialog appears.
      new MediaInfoDialog(getActivity()).showMediaInfo(mediaResource);
    } catch (Exception e) {
      Log.e(TAG, "onItemLongPress: caught exception: ", e);
    }
  }

  @Override
  public void dismissActionSheet() {
    if (mBottomSheet != null && mBottomSheet.isShowing()) {
      mBottomSheet.dismiss();
    }
  }

  @Subscribe
  public void fileDownloadEvent(final FileDownloadEvent event) {
      // Every download event is turned into an INSERT broadcast, which reaches this fragment's
      // receiver as a delayed reload.
      LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.INSERT);
  }

  @Subscribe
  public void fileUploadEvent(final FileUploadEvent event) {
    if (event != null) {
      // Only the row matching the upload's local URI is updated, not the whole list.
      mAdapter.updateItemByLocalUrl(event.getLocalUri());
    }
  }

  @Subscribe
  public void cursorItemUpdateEvent(final CursorItemUpdateEvent event) {
    if (event != null) {
      // The row redraw waits 500 ms on a Handler bound to the calling thread's looper.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (null != mAdapter) {
            mAdapter.notifyItemChanged(event.getCursorItemPosition());
          }
        }
      }, 500);
    }
  }

  public int getSelectedItemIndex() {
    return mSelectedItemIndex;
  }

  public void loadData() {
    final Bundle args = new Bundle();
    // The loader reads these keys to select the downloads source, video content, starting position
    // and sort order.
    args.putSerializable("arg-loader-type", "DOWNLOADS");
    args.putSerializable("arg-content-type", MediaQuery.ContentHint.VIDEO);
    args.putInt("arg-starting-item-index", mSelectedItemIndex);
    // The sort order comes from the reverse and by-date flags kept by the base fragment, so
    // sortByName and sortByDate reload after changing them.
    final String sortOrder = MediaContract.getMediaItemOrderBy(getReverseSort(), getSortByDate());
    args.putString("arg-sort-order", sortOrder);
    final MediaLoader mediaLoader = new MediaLoader(getActivity().getSupportLoaderManager());
    mediaLoader.load(args, new BaseMediaLoader.Callbacks() {
      @Override
      public void onLoadFinished(final Cursor cursor) {
        // The cursor is applied only while the activity exists and is not finishing. The swap is
        // posted to the UI thread because the adapter is touched there.
        if (getActivity() != null && !getActivity().isFinishing()) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mAdapter.swapCursor(cursor);
              mAdapter.notifyDataSetChanged();
            }
          });
        }
      }

      @Override
      public void onLoaderReset() {
        // On loader reset, the adapter's cursor is cleared.
        mAdapter.changeCursor(null);
      }
    });
  }

  private class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive while the fragment is detached are ignored.
      if (!isAdded()) {
        return;
      }

      try {
        Set<String> categories = intent.getCategories();

        // An intent without categories is logged and ignored.
        if (categories == null) {
          Log.e(TAG, "MediaSessionReceiver.onReceive: intent categories can't be null");
        } else {
          for (String category : intent.getCategories()) {
            if (LocalBroadcaster.CATEGORY_MEDIA_DATABASE.equals(category)) {
              // A missing event extra is read as -1.
              int event = intent.getIntExtra(LocalBroadcaster.EXTRA_MEDIA_DATABASE_EVENT, -1);

              switch (event) {
                case Media.DatabaseEvent.INSERT:
                  //fall through
                case Media.DatabaseEvent.DELETE:
                  //fall through
                case Media.DatabaseEvent.REFRESH:
                  // INSERT, DELETE and REFRESH each post a delayed reload. Repeated posts are
                  // collapsed by the runnable itself.
                  mVideoSyncHandler.postDelayed(mVideoSyncRunnable, LOADING_DELAY);

                  break;
                case Media.DatabaseEvent.COMPLETE:
                  // COMPLETE cancels any pending delayed reload and runs one reload right away.
                  mVideoSyncHandler.removeCallbacks(mVideoSyncRunnable);
                  mVideoSyncHandler.post(mVideoSyncRunnable);

                  break;
                default:;
              }
            }
          }
        }
      } catch (Exception e) {
        // Any exception during handling is logged here rather than thrown out of onReceive.
        Log.e(TAG, "MediaSessionReceiver.onReceive: caught exception: ", e);
      }
    }
  }
}

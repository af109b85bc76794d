/*
 * Shows a list of media items in two linked horizontal RecyclerViews: a large, snapping preview
 * strip and a thumbnail strip below it, both given the same Cursor by a MediaLoader that is
 * rebuilt on each resume. The mPreviewScrollHasFocus flag is set on every ACTION_DOWN by whichever
 * strip was touched, and it decides which strip's scroll listener moves the selection while the
 * other strip only follows. The selected index is kept in both adapters and in mLastSelectedIndex,
 * and it drives the action bar title, casting and deletion. Casting sends videos through
 * SessionManager and photos through a cast-photo command, and the casting indicator follows both
 * the scroll position and the play-state broadcasts received while the fragment is resumed.
 * Subclasses supply the bottom bar, the preview tap handler and the event-bus registration.
 */
package com.garlavo.divxmobile2016.media.carousel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.Actions;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ToastEvent;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.BaseMediaLoader;
import com.garlavo.divxmobile2016.media.CastFragment;
import com.garlavo.divxmobile2016.media.MediaLoader;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.session.SessionManager.PlayStateStatus;
import com.garlavo.divxmobile2016.media.util.CastingIndicator;
import com.garlavo.divxmobile2016.media.util.SmoothScrollLayoutManager;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

/**
 * The {@link Fragment} used to show the horizontal preview carousel.
 */
public abstract class CarouselFragment extends Fragment {
    private static final String TAG = CarouselFragment.class.getSimpleName();

    /**
     * Length of both the slide-up and slide-down animations of the thumbnail strip, in
     * milliseconds.
     */
    private static final int THUMBNAIL_ANIM_DURATION_MILLIS = 500;

    /**
     * Created in processArgs with no cursor; onLoadFinished later gives it the same cursor as
     * mThumbAdapter, so positions match between the two strips.
     */
    private CarouselAdapter mPreviewAdapter;
    /**
     * Its selected index is what getSelectedIndex returns, so every read of the current item goes
     * through this adapter.
     */
    private CarouselAdapter mThumbAdapter;

    private RecyclerView mPreviewRecyclerView;
    private RecyclerView mThumbnailRecyclerView;
    private SmoothScrollLayoutManager mThumbnailLayoutManager;

    private CastingIndicator mCastingIndicator;

    /**
     * True while the preview was the last strip touched. In that case the preview's scroll
     * listener moves the selection; otherwise the thumbnail listener does. It starts as true in
     * onCreateView.
     */
    private boolean mPreviewScrollHasFocus;
    private MediaSessionReceiver mMediaSessionReceiver;

    private MediaLoader mMediaLoader;

    /**
     * Position of the item last sent to a device, or -1 before any cast. It is compared with the
     * fully visible preview item and with the selection to decide whether the casting indicator is
     * shown.
     */
    private int mCurrentCastIndex = -1;
    /**
     * Mirrors the last selection. After a deletion it is the position restored when the loader
     * delivers the new cursor.
     */
    private int mLastSelectedIndex = -1;
    /**
     * Latest status from play-state broadcasts. FINISHED stops the preview scroll listener from
     * showing the indicator.
     */
    private PlayStateStatus mPlayStateStatus = PlayStateStatus.UNKNOWN;

    /**
     * Set after a successful delete, before the loader restarts. While true, onLoadFinished
     * restores mLastSelectedIndex instead of the start index, and thumbnail scrolls do not move
     * the preview. It is cleared the next time the thumbnail strip goes idle.
     */
    private boolean mIsAfterDeletingMediaItem = false;

    private final CarouselAdapter.ViewHolder.OnItemStateChangeListener mPreviewOnItemStateChangeListener =
            new CarouselAdapter.ViewHolder.OnItemStateChangeListener() {
                @Override
                public void onZoomStateChanged(boolean isZoomed) {
                    // Freezing the preview layout while an item is zoomed stops drags from
                    // scrolling the strip to a neighbouring item.
                    setPreviewScrollLock(isZoomed);
                }
            };

    private final CarouselAdapter.ViewHolder.OnGestureListener mPreviewOnGestureListener =
            new CarouselAdapter.ViewHolder.OnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(View view, MotionEvent e) {
                    // Returning true consumes the tap once it has been handed to the subclass.
                    onPreviewImageClick(view);
                    return true;
                }
            };

    private final CarouselAdapter.ViewHolder.OnItemClickListener mThumbOnClickListener =
            new CarouselAdapter.ViewHolder.OnItemClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position from the thumbnail adapter's selection. The preview then
                    // jumps there without animation, while the thumbnail strip is both smoothly
                    // and directly scrolled to it.
                    int position = getSelectedIndex();
                    mPreviewRecyclerView.scrollToPosition(position);

                    mThumbnailRecyclerView.smoothScrollToPosition(position);
                    mThumbnailRecyclerView.scrollToPosition(position);

                    // Unlock scrolling of the preview carousel.
                    setPreviewScrollLock(false);

                    mThumbnailRecyclerView.postInvalidate();
                    // mLastSelectedIndex still holds the previous position here because it is only
                    // updated two lines below, so the old thumbnail is rebound with its new
                    // selection state.
                    mThumbAdapter.notifyItemChanged(mLastSelectedIndex);

                    setActionBarTitle(position);
                    mLastSelectedIndex = position;
                }
            };

    private ConnectManager.OnConnectionListener mConnectionListener = new ConnectManager.OnConnectionListener() {
        @Override
        public void onDeviceReady(ConnectableDevice targetDevice) {
            // If we are displaying a photo resource, transfer it to the CAST device.
            MediaResource mediaResource = getSelectedItem();

            // Only photos are sent again automatically when a device becomes ready; videos are not
            // cast from this callback.
            if (mediaResource instanceof PhotoResource) {
                castSelectedItem();
            }
        }

        @Override
        public void onDisconnected() {
            // The callback can arrive after the fragment has left its activity, and the indicator
            // view is only touched while it is added.
            if (isAdded()) {
                mCastingIndicator.hide();
            }
        }
    };

    private RecyclerView.OnItemTouchListener mPreviewItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // this is theoretically equivalent to e.getActionMasked()
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // take this opportunity to update our state.
                mPreviewScrollHasFocus = true;
                // A touch on the preview gives it scroll focus, so from now on the thumbnail strip
                // only follows the preview.
                mThumbnailLayoutManager.setScrollImmediate(false);
            }
            // Returning false lets the RecyclerView keep handling the gesture; this listener only
            // observes it.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // purposely empty, we require onInterceptTouchEvent
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            // purposely empty.
        }
    };

    private final RecyclerView.OnScrollListener mPreviewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Hide the casting indicator when the user starts dragging the preview.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Any indicator is hidden as soon as a drag starts. onScrolled shows it again if
                // the cast item comes back fully into view.
                mCastingIndicator.hide();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)mPreviewRecyclerView.getLayoutManager();

            // The position of the item that is completely within the bounds.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position != RecyclerView.NO_POSITION) {
                boolean show = (mCurrentCastIndex == position);

                // Also do not show for when playstate is finished.
                if (show && !PlayStateStatus.FINISHED.equals(CarouselFragment.this.mPlayStateStatus)) {
                    mCastingIndicator.show(CastingIndicator.Mode.Current);
                } else {
                    mCastingIndicator.hide();
                }

                setActionBarTitle(position);

                // the selected position should only respond to scrolls occurring on the preview.
                if (CarouselFragment.this.mPreviewScrollHasFocus) {
                    // Only a scroll that starts on the preview changes the selection and pulls the
                    // thumbnails along. When the thumbnails have focus, the preview is only
                    // following their scroll.
                    setSelectedIndex(position);
                    mThumbnailRecyclerView.smoothScrollToPosition(position);
                    mThumbnailRecyclerView.postInvalidate();
                }
            }
        }
    };

    private RecyclerView.OnItemTouchListener mThumbnailItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // this is theoretically equivalent to e.getActionMasked()
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // take this opportunity to update our state.
                setPreviewScrollLock(false);
                // Touching the thumbnails moves scroll focus to them and unfreezes the preview,
                // because a frozen preview cannot follow the thumbnail listener's scrollToPosition
                // calls.
                mPreviewScrollHasFocus = false;
                mThumbnailLayoutManager.setScrollImmediate(false);
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // purposely empty, we require onInterceptTouchEvent
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            // purposely empty.
        }
    };

    private final RecyclerView.OnScrollListener mThumbnailScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Once scrolling stops, all thumbnails are rebound with the current selection.
                // This also ends the post-delete phase, so later thumbnail scrolls move the
                // preview again.
                mThumbAdapter.notifyDataSetChanged();
                mIsAfterDeletingMediaItem = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Shifting right by one halves the width and height, so the probe is the strip's
            // centre point in its own coordinates. Example: a strip 1080 px wide and 200 px tall
            // probes (540, 100).
            int x = (recyclerView.getRight() - recyclerView.getLeft()) >> 1;
            int y = (recyclerView.getBottom() - recyclerView.getTop()) >> 1;
            View view = recyclerView.findChildViewUnder(x, y);
            int position = recyclerView.getChildAdapterPosition(view);

            // The preview jumps to the centred thumbnail only when the thumbnails have focus and
            // no post-delete reload is pending.
            if ((position != RecyclerView.NO_POSITION) && !CarouselFragment.this.mPreviewScrollHasFocus
                    && !CarouselFragment.this.mIsAfterDeletingMediaItem) {
                mPreviewRecyclerView.scrollToPosition(position);
                setSelectedIndex(position);
            }
        }
    };

    protected abstract String getClassName();

    /**
     * Called for each confirmed single tap on a preview item.
     */
    protected abstract void onPreviewImageClick(View view);

    /**
     * Receives the frame below the preview on every view creation, before onCreateView returns.
     */
    protected abstract void initBottomBar(ViewGroup containerView);

    /**
     * Called at the start of onResume and paired with unregisterEventBus near the end of onPause.
     */
    protected abstract void registerEventBus();

    protected abstract void unregisterEventBus();

    /**
     * Default response to a session start: shows the Connected indicator. Subclasses may override
     * it.
     */
    protected void onSessionStart(MediaSessionStartEvent event) {
        mCastingIndicator.show(CastingIndicator.Mode.Connected);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, then registered in each onResume and unregistered in
        // each onPause.
        mMediaSessionReceiver = new MediaSessionReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carousel, container, false);

        mPreviewRecyclerView = (RecyclerView) rootView.findViewById(R.id.preview_carousel_recycler_view);
        // Predictive item animations are turned off for this layout manager, which is used only by
        // the preview strip.
        LinearLayoutManager manager = new DontCrashLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mPreviewRecyclerView.setLayoutManager(manager);
        SnapHelper previewSnapHelper = new LinearSnapHelper();
        // LinearSnapHelper settles each fling with the item nearest the centre snapped to the
        // centre; the thumbnail strip gets its own helper below.
        previewSnapHelper.attachToRecyclerView(mPreviewRecyclerView);

        mCastingIndicator = (CastingIndicator) rootView.findViewById(R.id.casting_indicator);

        mThumbnailRecyclerView = (RecyclerView) rootView.findViewById(R.id.thumbnail_carousel_recycler_view);
        mThumbnailLayoutManager = new SmoothScrollLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mThumbnailRecyclerView.setLayoutManager(mThumbnailLayoutManager);
        SnapHelper thumbnailSnapHelper = new LinearSnapHelper();
        thumbnailSnapHelper.attachToRecyclerView(mThumbnailRecyclerView);
        // make carousel not visible by default
        mThumbnailRecyclerView.setVisibility(View.INVISIBLE);
        mThumbnailRecyclerView.setHasFixedSize(true);

        mPreviewRecyclerView.addOnItemTouchListener(mPreviewItemTouchListener);
        mPreviewRecyclerView.addOnScrollListener(mPreviewScrollListener);

        mThumbnailRecyclerView.addOnItemTouchListener(mThumbnailItemTouchListener);
        mThumbnailRecyclerView.addOnScrollListener(mThumbnailScrollListener);

        // The preview holds scroll focus until the thumbnail strip is first touched.
        mPreviewScrollHasFocus = true;

        FrameLayout upperBottomContainer = (FrameLayout)rootView.findViewById(R.id.carousel_bottom_container);
        // Subclasses place their controls inside this container.
        initBottomBar(upperBottomContainer);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEventBus();
        // App-wide flag that is true only between this onResume and the matching onPause.
        DivXMobileApp.getInstance().setPlaybackCarouselActive(true);
        // Added here and removed in onPause, so device events reach the fragment only while it is
        // resumed.
        ConnectManager.getInstance().addOnConnectListener(mConnectionListener);

        IntentFilter filter = new IntentFilter(LocalBroadcaster.ACTION_BROADCAST);
        filter.addCategory(LocalBroadcaster.CATEGORY_PLAYSTATE);
        filter.addCategory(LocalBroadcaster.CATEGORY_CAROUSEL);
        // An intent matches only if its action is ACTION_BROADCAST and each of its categories is
        // one of the two added above.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMediaSessionReceiver, filter);

        showThumbnailBar();
        // Hides the Now Playing button while the carousel is on screen; onPause may show it again.
        LocalBroadcaster.sendBroadcastShowNowPlayingFab(false);

        // Runs after the views exist, so the adapters and the loader are rebuilt from the same
        // arguments on each resume.
        processArgs(getArguments());
    }

    @Override
    public void onPause() {
        // The loader is destroyed on each pause and created again by processArgs on the next
        // resume.
        if (mMediaLoader != null) {
            mMediaLoader.destroy();
        }

        // Show the Now Playing FAB if still connected and playback has not finished.
        if (ConnectManager.getInstance().isConnected() &&
                !SessionManager.getInstance().isPlayStateFinished()) {
            LocalBroadcaster.sendBroadcastShowNowPlayingFab(true);
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMediaSessionReceiver);

        // Halts any fling in both strips before the adapters are refreshed and the listeners are
        // removed.
        mPreviewRecyclerView.stopScroll();
        mThumbnailRecyclerView.stopScroll();
        DivXMobileApp.getInstance().setPlaybackCarouselActive(false);
        mCastingIndicator.hide();

        ConnectManager.getInstance().removeOnConnectListener(mConnectionListener);
        // Any progress indicator still showing is dismissed when the carousel leaves the screen.
        EventBus.getInstance().post(new HideProgressIndicatorEvent());

        mPreviewAdapter.notifyDataSetChanged();
        mThumbAdapter.notifyDataSetChanged();

        unregisterEventBus();

        // Clears the application's in-memory cache when leaving the carousel.
        DivXMobileApp.clearMemCache();

        super.onPause();
    }

    /**
     * Only the three loader types listed set up adapters and a loader; any other value creates
     * neither.
     */
    private void processArgs(Bundle args) {
        if (args != null) {
            final String loaderType = args.getString("arg-loader-type");
            switch (loaderType) {
                // same behavior for all here...
                case "DMS":
                case "CURSOR":
                case "DOWNLOADS": {
                    // Both adapters start without a cursor; onLoadFinished swaps one in.
                    mPreviewAdapter = new CarouselAdapter(getContext(), null, CarouselAdapter.ItemViewType.PREVIEW);
                    mPreviewAdapter.setOnItemStateChangeListener(mPreviewOnItemStateChangeListener);
                    mPreviewAdapter.setOnGestureListener(mPreviewOnGestureListener);

                    mThumbAdapter = new CarouselAdapter(getContext(), null, CarouselAdapter.ItemViewType.THUMBNAIL);
                    mThumbAdapter.setItemOnClickListener(mThumbOnClickListener);

                    mPreviewRecyclerView.setAdapter(mPreviewAdapter);
                    mThumbnailRecyclerView.setLayoutManager(mThumbnailLayoutManager);
                    mThumbnailRecyclerView.setAdapter(mThumbAdapter);

                    // Uses the activity's LoaderManager; args is passed to the loader as given.
                    mMediaLoader = new MediaLoader(getActivity().getSupportLoaderManager());
                    mMediaLoader.load(args, new BaseMediaLoader.Callbacks() {
                        @Override
                        public void onLoadFinished(Cursor data) {
                            // For CURSOR and DOWNLOADS this value is already a position. For DMS
                            // it is an id that is matched against column 0 below.
                            int startIndex = getArguments().getInt("arg-starting-item-index");

                            // For DMS, map the starting item id to its position in the cursor.
                            if ("DMS".equals(loaderType)) {
                                // Linear scan of the rows. Example: with ids 17, 42 and 9 and a
                                // start value of 42, startIndex becomes 1. If no row matches,
                                // startIndex keeps the id value.
                                if (data.moveToFirst()) {
                                    int index = 0;
                                    do {
                                        if (startIndex == data.getInt(0)) {
                                            startIndex = index;
                                            break;
                                        }
                                        index += 1;
                                    } while (data.moveToNext());
                                }
                            }

                            // Both strips receive the same cursor, so a position means the same
                            // item in each.
                            mPreviewAdapter.swapCursor(data);
                            mThumbAdapter.swapCursor(data);

                            // If we just deleted a media item from the carousel, restore its current state.
                            if (mIsAfterDeletingMediaItem) {
                                // Example: deleting item 4 led deleteSelectedItem to call
                                // setSelectedIndex(3), so both strips reopen on item 3 and the
                                // title shows its name.
                                mPreviewAdapter.notifyDataSetChanged();
                                mThumbAdapter.notifyDataSetChanged();
                                setActionBarTitle(mLastSelectedIndex);
                                setSelectedIndex(mLastSelectedIndex);
                                mPreviewRecyclerView.scrollToPosition(mLastSelectedIndex);
                                mThumbnailLayoutManager.scrollToPosition(mLastSelectedIndex);
                            } else {
                                // go ahead and set selection
                                setSelectedIndex(startIndex);
                                mPreviewRecyclerView.scrollToPosition(startIndex);
                                mThumbnailLayoutManager.scrollToPosition(startIndex);
                            }

                            // Auto-cast the media item we created this carousel to represent.
                            Bundle extras = data.getExtras();
                            // Auto-cast applies only when the cursor's extras name CastFragment as
                            // the view class and also set arg-cast-on-load.
                            String name = extras.getString("arg-view-classname");
                            if (CastFragment.class.getName().equals(name)) {
                                boolean autoCast = extras.getBoolean("arg-cast-on-load");
                                if (autoCast) {
                                    castSelectedItem();
                                    // Make sure we don't cast this resource again.
                                    extras.putBoolean("arg-cast-on-load", false);
                                }
                            }
                        }

                        @Override
                        public void onLoaderReset() {
                            // Both adapters drop the cursor when the loader resets.
                            mPreviewAdapter.changeCursor(null);
                            mThumbAdapter.changeCursor(null);
                        }
                    });
                    break;
                }

            }
        }
    }

    protected void setActionBarTitle(int index) {
        // The title comes from the preview adapter. When it returns null for the index, no title
        // event is posted.
        MediaResource mediaResource = mPreviewAdapter.getMediaResourceAtPosition(index);

        if (mediaResource != null) {
            String title = mediaResource.getTitle();
            EventBus.getInstance().post(new SetActionBarTitleEvent(title));
        }
    }

    protected void showThumbnailBar() {
        // make the view visible when the slide-up animation starts
        Animation anim = ViewAnimator.createSlideUp(getContext(), THUMBNAIL_ANIM_DURATION_MILLIS, new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The strip has been INVISIBLE since onCreateView and becomes visible as the
                // slide-up starts, so it is shown for the whole animation.
                mThumbnailRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // purposely empty
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // purposely empty
            }
        });
        mThumbnailRecyclerView.startAnimation(anim);
    }

    protected void hideThumbnailBar() {
        Animation anim = ViewAnimator.createSlideDown(getContext(), THUMBNAIL_ANIM_DURATION_MILLIS, new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // purposely empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stays visible during the whole slide-down and becomes INVISIBLE only once the
                // animation ends.
                mThumbnailRecyclerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // purposely empty
            }
        });
        mThumbnailRecyclerView.startAnimation(anim);
    }

    /**
     * Keeps both adapters and mLastSelectedIndex in step. Thumbnail clicks and deletion also write
     * mLastSelectedIndex directly.
     */
    protected void setSelectedIndex(int index) {
        mPreviewAdapter.setSelectedIndex(index);
        mThumbAdapter.setSelectedIndex(index);
        mLastSelectedIndex = index;
    }

    protected int getSelectedIndex() {
        // Returns -1 until processArgs has created the thumbnail adapter.
        return (mThumbAdapter != null) ? mThumbAdapter.getSelectedIndex() : -1;
    }

    protected MediaResource getSelectedItem() {
        return mThumbAdapter.getMediaResourceAtPosition(getSelectedIndex());
    }

    protected void castSelectedItem() {
        // Does nothing once the fragment is detached. A null resource, or one that is neither a
        // video nor a photo, returns before the cast index is recorded; the unsupported case first
        // posts a playback-failed toast.
        if (isAdded()) {
            MediaResource mediaResource = getSelectedItem();

            if (mediaResource != null) {
                if (mediaResource instanceof VideoResource) {
                    // Videos start a playback session through SessionManager, while photos go
                    // through the cast-photo command below.
                    SessionManager.getInstance().playMedia(mediaResource, null);
                } else if (mediaResource instanceof PhotoResource) {
                    Actions.createCastPhotoCommand(null).getCommand().execute(mediaResource);
                } else {
                    EventBus.getInstance().post(new ToastEvent(DivXMobileApp.getContext().getString(R.string.toast_message_error_playback_failed_please_try_again), Toast.LENGTH_LONG));
                    return;
                }
            } else {
                return;
            }

            // Recorded only after something was sent, so the scroll and play-state handlers
            // compare against the item actually cast.
            mCurrentCastIndex = getSelectedIndex();

            // Set the starting item index of this current carousel.
            Bundle args = Carousel.getInstance().getCurrentArgs();
            args.putInt("arg-starting-item-index", mCurrentCastIndex);

            mCastingIndicator.show(CastingIndicator.Mode.Connected);
        }
    }

    protected void deleteSelectedItem() {
        // The item and the count are captured before the command runs, so the callback sees the
        // count from before the delete.
        MediaResource mediaResource = getSelectedItem();
        final int itemCount = mThumbAdapter.getItemCount();

        // The callback runs when the delete command reports back; a failed result leaves the
        // selection and the carousel unchanged.
        new DeleteMediaResourceCommand(getActivity(), new CallbackResult<GeneralResult>() {
            @Override
            public void callback(GeneralResult result) {
                if (result.isSuccess()) {
                    int index = getSelectedIndex();

                    // Select the previous item, but never go below the first one.
                    index -= 1;
                    // Example: deleting item 3 selects item 2, while deleting item 0 of five keeps
                    // index 0, which now holds the former item 1.
                    if (index < 0) {
                        index = 0;
                    }

                    // If this was the last item in the carousel, close this carousel.
                    if (itemCount == 1) {
                        // call backStack to close this carousel fragment
                        CarouselFragment.this.getFragmentManager().popBackStackImmediate();
                    } else {
                        // Makes onLoadFinished restore this selection, and stops thumbnail scrolls
                        // from moving the preview until the thumbnail strip next goes idle.
                        mIsAfterDeletingMediaItem = true;
                        mLastSelectedIndex -= 1;
                        // Before we restart the loader, set the currently selected index.
                        setSelectedIndex(index);
                        // Reloads the cursor; onLoadFinished then applies it while
                        // mIsAfterDeletingMediaItem is still set.
                        mMediaLoader.restartLoader();
                    }
                }
            }
        }).execute(mediaResource);
    }

    /**
     * The change is skipped while isInLayout() is true or the preview is smooth scrolling, and any
     * IllegalStateException is caught. In both cases the previous lock state stays in place.
     */
    private void setPreviewScrollLock(boolean locked) {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mPreviewRecyclerView.getLayoutManager();
            // make sure we are not in a layout or scrolling when we change this.
            if (!isInLayout() && !layoutManager.isSmoothScrolling()) {
                mPreviewRecyclerView.setLayoutFrozen(locked);
            }
        } catch (IllegalStateException e) {
            // purposely catch this exception that rarely occurs with RecyclerView.
        }
    }

    private class MediaSessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that carries both categories is handled by both branches, in the order
            // the intent lists them.
            for (String category : intent.getCategories()) {
                if (LocalBroadcaster.CATEGORY_PLAYSTATE.equals(category)) {
                    handleCategoryPlaystate(intent);
                } else if (LocalBroadcaster.CATEGORY_CAROUSEL.equals(category)) {
                    handleCategoryCarousel(intent);
                }
            }
        }

        private void handleCategoryPlaystate(Intent intent) {
            PlayStateStatus playState = (PlayStateStatus)intent.getSerializableExtra(LocalBroadcaster.EXTRA_PLAYSTATE_STATUS);

            if (playState != null) {
                // Stored even when the indicator is left alone, so the preview scroll listener can
                // later hide it for FINISHED.
                mPlayStateStatus = playState;
                final int currentIndex = getSelectedIndex();

                // ERROR shows the indicator whatever is selected. BUFFERING, PLAYING and PAUSED
                // show Connected only when the selected item is the cast one, and otherwise leave
                // it as it is. Any other state, including FINISHED, hides it.
                switch (playState) {
                    case ERROR:
                        mCastingIndicator.show(CastingIndicator.Mode.Error);
                        break;
                    case BUFFERING:
                        // Show "Casting" indicator if we are buffering the selected item.
                        if (currentIndex == mCurrentCastIndex) {
                            mCastingIndicator.show(CastingIndicator.Mode.Connected);
                        }
                        break;
                    case PLAYING:
                    case PAUSED:
                        // Show "Casting" indicator if we are playing the selected item.
                        if (currentIndex == mCurrentCastIndex) {
                            mCastingIndicator.show(CastingIndicator.Mode.Connected);
                        }
                        break;
                    default:
                        mCastingIndicator.hide();
                        break;
                }
            }
        }

        private void handleCategoryCarousel(Intent intent) {
            // No current implementation for the carousel category.
        }
    }

    /**
     * A LinearLayoutManager with predictive item animations turned off, used for the preview
     * strip.
     */
    private class DontCrashLayoutManager extends LinearLayoutManager {
        public DontCrashLayoutManager(Context context) {
            super(context);
        }

        public DontCrashLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public DontCrashLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Predictive item animations are disabled.
            return false;
        }
    }
}

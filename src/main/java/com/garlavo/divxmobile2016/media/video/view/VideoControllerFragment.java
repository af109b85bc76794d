/*
 * Shows a pager of media posters with a cast playback bar (play button, seek bar, position and
 * duration text) and, when configured, an ad banner. The poster list comes from arguments built by
 * one of the newBundle methods: either a key to a list saved in AppPrefs or a parcelled list of
 * MediaElements. onViewCreated turns that list into PosterListItems. Playback state lives in the
 * SessionManager singleton. The fragment sends it play, pause, seek and playMedia commands and
 * updates its views from session events on the Otto bus. It is registered on the bus only between
 * onResume and onPause, so events that arrive while it is paused do not reach it.
 */
package com.garlavo.divxmobile2016.media.video.view;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.connectsdk.core.MediaInfo;
import com.landatix.data.Dms;
import com.landatix.data.MediaElement;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowFabEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.BitmapCache;
import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.DeviceCaps;
import com.garlavo.divxmobile2016.media.MediaElementResource;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.ImagePagerPositionChangeEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionDurationEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionNowPlayingEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStateFinishedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePausedEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPlayStatePlayingEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionPositionEvent;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.garlavo.divxmobile2016.media.event.PosterItemClickEvent;
import com.garlavo.divxmobile2016.media.pager.DepthPageTransformer;
import com.garlavo.divxmobile2016.media.pager.ImagePager;
import com.garlavo.divxmobile2016.media.pager.ImagePagerContainer;
import com.garlavo.divxmobile2016.media.pager.PosterListItem;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows a pager of media posters and controls playback of the cast media session.
 */
public class VideoControllerFragment extends Fragment {
    private static final String TAG = VideoControllerFragment.class.getSimpleName();

    /**
     * Created only when ads are enabled in onCreateView, so every use is null-checked.
     */
    private PublisherAdView mAdView;
    /**
     * Set in onViewCreated and used as the total in the "n of total" action bar title.
     */
    private int mPosterCount;

    @Bind(R.id.cover_flow_container)
    ImageView mCoverflowContainer;

    @Bind(R.id.image_pager_container)
    ImagePagerContainer mImagePagerContainer;

    @Bind(R.id.play_control_play)
    ImageButton mPlayButton;

    @Bind(R.id.play_control_seekbar)
    SeekBar mSeekBar;

    @Bind(R.id.position_view)
    TextView mPositionView;

    @Bind(R.id.duration_view)
    TextView mDurationView;

    @Bind(R.id.cast_image)
    View mCastImage;

    /**
     * Created in onCreateView. onViewCreated, onResume, onPause and the click handler depend on it
     * existing.
     */
    private ImagePager mImagePager;

    public static VideoControllerFragment newInstance(Bundle args) {
        VideoControllerFragment fragment = new VideoControllerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This variant stores a key under which AppPrefs holds a saved resource list. extractExtras
     * checks this key first, so it wins if both kinds of extras are present.
     */
    public static Bundle newBundle(String parentFragmentTag, String sessionId, int startingIndex) {
        Bundle args = new Bundle();
        args.putString("EXTRA_POSTER_FRAGMENT_TAG", parentFragmentTag);
        args.putString("EXTRA_POSTER_RESOURCES_KEY", sessionId);
        args.putInt("EXTRA_POSTER_SELECTED_INDEX", startingIndex);
        return args;
    }

    /**
     * This variant carries the MediaElements themselves, and extractExtras wraps each one in a
     * MediaElementResource.
     */
    public static Bundle newBundle(String parentFragmentTag, ArrayList<MediaElement> mediaElements, int startingIndex) {
        Bundle args = new Bundle();
        args.putString("EXTRA_POSTER_FRAGMENT_TAG", parentFragmentTag);
        args.putParcelableArrayList("EXTRA_POSTER_MEDIA_ELEMENTS", mediaElements);
        args.putInt("EXTRA_POSTER_SELECTED_INDEX", startingIndex);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Drops the background bitmap to free memory. The null check covers calls made before the
     * views are bound, because it runs from onLowMemory, onStop and onDestroy.
     */
    private void releaseBitmapResources() {
        if (mCoverflowContainer != null) {
            mCoverflowContainer.setImageBitmap(null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseBitmapResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_controller, containerView, false);
        ButterKnife.bind(this, root);

        Display dis = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dis.getSize(size);
        // The background is requested at a third of the display size, so a 1080x1920 display asks
        // for about 360x640.
        size.x /= 3;
        size.y /= 3;
        // The same key is used for the lookup and for the store below, so the resource is decoded
        // only when the disk cache misses.
        Bitmap bitmap = BitmapCache.getInstance().getBitmapFromDiskCache("blue_bg_coverflow_750x1334");
        if (bitmap == null) {
            try {
                bitmap = ImageUtil.decodeSampledBitmapFromResource(
                        getResources(), R.drawable.blue_bg_coverflow_750x1334,
                        size.x, size.y);
                BitmapCache.getInstance().addBitmapToDiskCache("blue_bg_coverflow_750x1334", bitmap);
            } catch (OutOfMemoryError e) {
            }
        }
        mCoverflowContainer.setImageBitmap(bitmap);

        // init ImagePager
        mImagePager = new ImagePager(mImagePagerContainer, new DepthPageTransformer(), getChildFragmentManager());
        mImagePager.setCastImage(mCastImage);
        mImagePager.setDelegate(new ImagePager.ImagePagerDelegate() {
            @Override
            public boolean shouldDisplayCastImageForUrl(String url) {
                MediaInfo mediaInfo = SessionManager.getInstance().getMediaInfo();
                if (mediaInfo != null) {
                    return mediaInfo.getUrl().toLowerCase().equals(url.toLowerCase());
                } else return false;
            }

            @Override
            public void didSelectPage(PosterListItem item) {
            }
        });

        // ad banner from adMob if enabled
        if (ConfigManager.getInstance().getConfigModel().isAdMobEnabled() && !DivXMobileApp.getInstance().getHasInAppUpgrade("com.garlavo.divxmobile2016")) {
            String adUnitId = ConfigManager.getInstance().getConfigModel().getGoogleAdUnitId();
            Log.d(TAG, "**** ad unit id is " + adUnitId);
            FrameLayout layout = (FrameLayout) root.findViewById(R.id.adcontainer);
            mAdView = new PublisherAdView(getActivity());
            mAdView.setAdUnitId(adUnitId);
            mAdView.setAdSizes(AdSize.BANNER);
            layout.addView(mAdView);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return root;
    }

    /**
     * Builds the list from the arguments. The AppPrefs key takes precedence over the parcelled
     * list, and the result is an empty list when neither extra is present.
     */
    private ArrayList<MediaResource> extractExtras() {
        ArrayList<MediaResource> mediaList = new ArrayList<>();

        String extra = getArguments().getString("EXTRA_POSTER_RESOURCES_KEY");
        if (extra != null) {
            mediaList = AppPrefs.loadSerializableVideoArrayList(getActivity(), extra);
        } else {
            ArrayList<MediaElement> mediaListDms = getArguments().getParcelableArrayList("EXTRA_POSTER_MEDIA_ELEMENTS");
            if (mediaListDms != null) {
                // convert MediaElement to MediaResource
                for (MediaElement mediaElement : mediaListDms) {
                    mediaList.add(new MediaElementResource(mediaElement));
                }
            }
        }
        return mediaList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<MediaResource> mediaList = extractExtras();
        List<PosterListItem> posterItems = new ArrayList<>();

        for (MediaResource mediaResource : mediaList) {
            // The MediaResource is kept as the item's data, and posterItemClickEvent later casts
            // it back to start casting.
            PosterListItem posterItem = new PosterListItem(mediaResource.getThumbUrl(), mediaResource.getTitle(), mediaResource);
            posterItems.add(posterItem);
        }
        mPosterCount = posterItems.size();
        mImagePager.setPosterItems(posterItems);

        // getInt yields 0 when the index is missing. The title is 1-based, so starting index 2 of
        // 10 posters shows "3 of 10".
        int startingIndex = getArguments().getInt("EXTRA_POSTER_SELECTED_INDEX");
        mImagePager.setCurrentItem(startingIndex, false);
        BusProvider.getInstance().post(new SetActionBarTitleEvent((startingIndex + 1) + " of " + mPosterCount));

        // init placeholder image
        mImagePager.setPlaceHolderImageResouce(null);

        // initControls resets the icon and texts. enableControls(null) then turns on play and seek
        // with their listeners before any device capabilities are known.
        initControls();
        enableControls(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.sendScreenName("android-cast-videos");
        // Registering here and unregistering in onPause limits bus events, including those for the
        // pager, to the time the fragment is resumed.
        BusProvider.getInstance().register(this);
        mImagePager.register();

        // The floating button is hidden while these controls are visible, and onPause shows it
        // again only if the session is playing or paused.
        BusProvider.getInstance().post(new ShowFabEvent(false));
        DivXMobileApp.getInstance().setPlaybackControlsActive(true);
        BusProvider.getInstance().post(new HideProgressIndicatorEvent());

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        DivXMobileApp.getInstance().setPlaybackControlsActive(false);
        if (SessionManager.getInstance().isPlayStatePlaying() || SessionManager.getInstance().isPlayStatePaused()) {
            BusProvider.getInstance().post(new ShowFabEvent(true));
        }
        DivXMobileApp.clearMemCache();
        mImagePager.unregister();
        // The fragment unregisters before super.onPause, which pairs it with the register call in
        // onResume.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        releaseBitmapResources();
        super.onStop();
    }

    @Override
    public void onDestroy() {

        if (mAdView != null) {
            mAdView.destroy();
        }
        releaseBitmapResources();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The media route item consumes the click and only logs it.
        if (item.getItemId() == R.id.media_route_menu_item) {
            Log.d("MainActivity", "onOptionsItemSelected " + item.getTitle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles playback from the session's current state: playing goes to pause, paused goes to
     * play, and finished starts again. In any other state a click does nothing.
     */
    public View.OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SessionManager.getInstance().isPlayStatePlaying()) {
                SessionManager.getInstance().pause(null);
            } else if (SessionManager.getInstance().isPlayStatePaused()) {
                SessionManager.getInstance().play(null);
            } else if (SessionManager.getInstance().isPlayStateFinished()) {
                SessionManager.getInstance().playAgain();
            }
        }
    };

    /**
     * While dragging, the secondary progress marks where the thumb started. The seek is sent only
     * on release, using the same units the position and duration events put into the bar. Dragging
     * from 30000 to 60000 shows 30000 as secondary during the drag, then clears it and calls
     * seek(60000).
     */
    public SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekBar.setSecondaryProgress(seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeekBar.setSecondaryProgress(0);
            SessionManager.getInstance().seek(seekBar.getProgress());
        }
    };

    /**
     * The pager's current item is preferred over the clicked item, and the clicked item is used
     * only if the pager has none. The item's data is cast to MediaResource and sent to the
     * session, and a snackbar reports the result.
     */
    @Subscribe
    public void posterItemClickEvent(PosterItemClickEvent posterItemClickEvent) {
        Log.d(TAG, "Poster items clicked: " + posterItemClickEvent.getPosterListItem().getTitle());
        PosterListItem currentItem = mImagePager.getCurrentItem();
        if (currentItem == null) {
            Log.w(TAG, "mImagePager.getCurrentItem() returned null");
            currentItem = posterItemClickEvent.getPosterListItem();
        }
        if (currentItem == null) {
            Log.e(TAG, "no current item is set, ignoring event.");
            return;
        }

        // current item is set, proceed with cast
        MediaResource mediaResource = (MediaResource) currentItem.getData();
        if (mediaResource != null) {
            MediaUtil.dumpMediaResource(mediaResource);
            SessionManager.getInstance().playMedia(mediaResource, null);
            BusProvider.getInstance().post(new SnackbarEvent("Casting " + mediaResource.getTitle()));
        } else {
            BusProvider.getInstance().post(new SnackbarEvent("Casting Error, invalid media item"));
        }
    }

    /**
     * A new session hides the progress indicator and re-enables the controls from the capabilities
     * of the currently connected device.
     */
    @Subscribe
    public void mediaSessionStartEvent(MediaSessionStartEvent sessionStartEvent) {
        BusProvider.getInstance().post(new HideProgressIndicatorEvent());
        enableControls(new DeviceCaps(ConnectManager.getInstance().getConnectedDevice()));
    }

    /**
     * Updates the poster caption only when the session data is a Dms, and skips it if the title
     * switcher is not in the view.
     */
    @Subscribe
    public void mediaSessionNowPlayingEvent(MediaSessionNowPlayingEvent mediaSessionNowPlayingEvent) {
        // only apply caption when the session data is a Dms
        if ((Dms.class.isInstance(SessionManager.getInstance().getSessionData()))) {
            TextSwitcher textSwitcher = (TextSwitcher) getView().findViewById(R.id.poster_title);
            if (textSwitcher != null) {
                textSwitcher.setText(mediaSessionNowPlayingEvent.getMediaResource().getTitle());
            }
        }
    }

    /**
     * The button shows the action available next, so the playing state shows the pause icon and
     * the paused state shows the play icon.
     */
    @Subscribe
    public void mediaSessionPlayStatePlayingEvent(MediaSessionPlayStatePlayingEvent playStatePlayingEvent) {
        mPlayButton.setImageResource(R.drawable.pause_circle_white_140x140);
    }

    @Subscribe
    public void mediaSessionPlayStatePausedEvent(MediaSessionPlayStatePausedEvent playStatePausedEvent) {
        mPlayButton.setImageResource(R.drawable.play_circle_white_140x140);
    }

    /**
     * A finished session resets the icon, texts and progress. The enabled state and listeners stay
     * as they were.
     */
    @Subscribe
    public void mediaSessionPlayStateFinishedEvent(MediaSessionPlayStateFinishedEvent playStateFinishedEvent) {
        initControls();
    }

    @Subscribe
    public void mediaSessionPositionEvent(MediaSessionPositionEvent mediaSessionPositionEvent) {
        Log.v(TAG, "mediaSessionProgressEvent() called with: " + "event = [" + mediaSessionPositionEvent + "]");
        // The position is narrowed to int for the seek bar. The text and progress are updated even
        // when the position view is disabled.
        int position = (int) mediaSessionPositionEvent.getPosition();
        mPositionView.setText(MediaUtil.formatTime(position));
        mSeekBar.setProgress(position);
    }

    @Subscribe
    public void mediaSessionDurationEvent(MediaSessionDurationEvent mediaSessionDurationEvent) {
        Log.v(TAG, "mediaSessionDurationEvent() called with: " + "event = [" + mediaSessionDurationEvent + "]");
        int duration = (int) mediaSessionDurationEvent.getDuration();
        // The duration becomes the seek bar maximum, so position events map onto it directly.
        mSeekBar.setMax(duration);
        mDurationView.setText(MediaUtil.formatTime(duration));
    }

    @Subscribe
    public void imagePagerPositionChangeEvent(ImagePagerPositionChangeEvent imagePagerPositionChangeEvent) {
        Log.v(TAG, "imagePagerPositionChangeEvent() called with: " + "event = [" + imagePagerPositionChangeEvent + "], event.getPosition() = [" + imagePagerPositionChangeEvent.getPosition() + "]");
        int position = imagePagerPositionChangeEvent.getPosition();
        // The event's position is used as given, so position 4 with 10 posters gives "4 of 10".
        BusProvider.getInstance().post(new SetActionBarTitleEvent((position) + " of " + mPosterCount));
    }

    /**
     * Touches only what is shown. Enabled state and listeners are left to enableControls and
     * disableControls.
     */
    private void initControls() {
        mPlayButton.setImageResource(R.drawable.play_circle_white_140x140);
        mPositionView.setText("--:--:--");
        mDurationView.setText("--:--:--");
        mSeekBar.setProgress(0);
    }

    /**
     * With null capabilities, play and seek are enabled with their listeners and the text views
     * are left as they are. With capabilities, each control follows its flag, and the position or
     * duration text shows the placeholder when it is unsupported. The play listener is attached
     * even when play is disabled.
     */
    private void enableControls(DeviceCaps deviceCaps) {
        if (deviceCaps != null) {
            mPlayButton.setEnabled(deviceCaps.canPlay());
            mPlayButton.setOnClickListener(mPlayListener);

            if (deviceCaps.canSeek()) {
                mSeekBar.setEnabled(true);
                mSeekBar.setOnSeekBarChangeListener(mSeekListener);
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setOnSeekBarChangeListener(null);
            }

            if (deviceCaps.canGetPosition()) {
                mPositionView.setEnabled(true);
            } else {
                mPositionView.setEnabled(false);
                mPositionView.setText("--:--:--");
            }

            if (deviceCaps.canGetDuration()) {
                mDurationView.setEnabled(true);
            } else {
                mDurationView.setEnabled(false);
                mDurationView.setText("--:--:--");
            }
        } else {
            mPlayButton.setEnabled(true);
            mPlayButton.setOnClickListener(mPlayListener);

            mSeekBar.setEnabled(true);
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        }
    }

    /**
     * Disables play and seek and detaches the seek listener. The play listener remains attached to
     * the disabled button.
     */
    private void disableControls() {
        mPlayButton.setEnabled(false);
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);
    }
}

/*
 * Shows a horizontally paged set of photo posters and casts the one the user taps. The photo list
 * comes from the fragment arguments, either as a key to a list saved in AppPrefs or as parcelled
 * media elements; onViewCreated turns it into PosterListItems for an ImagePager, and onCreateView
 * must run first because that is where the pager is created. While the fragment is resumed it is
 * registered on the Otto bus: a poster click is turned into a photo resource and cast through
 * SessionManager, and pager position changes update the action bar title. The lifecycle methods
 * pause, resume and destroy an optional banner ad and release the coverflow background bitmap.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.connectsdk.core.MediaInfo;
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
import com.garlavo.divxmobile2016.common.util.CastImageTask;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.media.MediaElementResource;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.ImagePagerPositionChangeEvent;
import com.garlavo.divxmobile2016.media.event.PosterItemClickEvent;
import com.garlavo.divxmobile2016.media.pager.DepthPageTransformer;
import com.garlavo.divxmobile2016.media.pager.ImagePager;
import com.garlavo.divxmobile2016.media.pager.ImagePagerContainer;
import com.garlavo.divxmobile2016.media.pager.PosterListItem;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.storage.dropbox.PicassoClient;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PhotoControllerFragment extends Fragment {

    private static final String TAG = PhotoControllerFragment.class.getSimpleName();

    private static final String EXTRA_POSTER_FRAGMENT_TAG        = "EXTRA_POSTER_FRAGMENT_TAG";
    private static final String EXTRA_POSTER_RESOURCES_KEY       = "EXTRA_POSTER_RESOURCES_KEY";
    private static final String EXTRA_POSTER_MEDIA_ELEMENTS      = "EXTRA_POSTER_MEDIA_ELEMENTS";
    private static final String EXTRA_POSTER_SELECTED_INDEX      = "EXTRA_POSTER_SELECTED_INDEX";

    private ImagePager           mImagePager;

    @Bind(R.id.cover_flow_container)    ImageView mCoverflowContainer;
    @Bind(R.id.image_pager_container)   ImagePagerContainer mImagePagerContainer;
    @Bind(R.id.cast_image)              View mCastImage;
    @Bind(R.id.slideshow_control_play)  ImageButton mButtonPlay;

    /**
     * Stays null when ads are off, so every use is guarded by a null check.
     */
    private PublisherAdView mAdView;

    /**
     * Number of posters left after onViewCreated drops resources without a thumbnail URL; used as
     * the total in the "n of m" title.
     */
    private int                  mPosterCount;

    public static PhotoControllerFragment newInstance(Bundle extras) {
        PhotoControllerFragment fragment = new PhotoControllerFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Arguments for a photo list saved in AppPrefs under resourceKey; extractExtras reads this key
     * before any media elements.
     */
    public static Bundle newBundle(String fragmentTag, String resourceKey, int selectedIndex) {
        Bundle b = new Bundle();
        b.putString(EXTRA_POSTER_FRAGMENT_TAG, fragmentTag);
        b.putString(EXTRA_POSTER_RESOURCES_KEY, resourceKey);
        b.putInt(EXTRA_POSTER_SELECTED_INDEX, selectedIndex);
        return b;
    }

    /**
     * Arguments for a photo list passed directly as parcelled media elements, used when no
     * resource key is present.
     */
    public static Bundle newBundle(String fragmentTag, ArrayList<MediaElement> elements, int selectedIndex) {
        Bundle b = new Bundle();
        b.putString(EXTRA_POSTER_FRAGMENT_TAG, fragmentTag);
        b.putParcelableArrayList(EXTRA_POSTER_MEDIA_ELEMENTS, elements);
        b.putInt(EXTRA_POSTER_SELECTED_INDEX, selectedIndex);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, but onCreateView still builds a
        // new pager and binds views again each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Needs the views to be bound, since it writes to mCoverflowContainer directly.
     */
    private void releaseBitmapResources() {
        /*
         * Release the coverflow bitmap used in this controller fragment.
         */
        mCoverflowContainer.setImageBitmap(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_controller, container, false);
        ButterKnife.bind(this, rootView);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Loads the background at a third of the screen size to save memory, for example 1080x1920
        // becomes 360x640.
        size.x = size.x/3;
        size.y = size.y/3;
        // Uses the cached bitmap when there is one; on a miss Picasso loads the drawable at the
        // reduced size, and any load error is only logged, leaving the background empty.
        Bitmap cachedCoverFlowBackground = BitmapCache.getInstance().getBitmapFromMemoryCache("blue_bg_coverflow_750x1334");
        if(cachedCoverFlowBackground == null) {
            try {
                PicassoClient.getPicasso().load(R.drawable.blue_bg_coverflow_750x1334).resize(size.x, size.y).into(mCoverflowContainer);
            } catch (Exception e) {
                Log.e(TAG, "caught exception: " + e.getMessage());
            }
        } else {
            mCoverflowContainer.setImageBitmap(cachedCoverFlowBackground);
        }

        mImagePager = new ImagePager(mImagePagerContainer, new DepthPageTransformer(), getActivity().getSupportFragmentManager());
        mImagePager.setCastImage(mCastImage);
        // Tells the pager which page shows the cast image: only the page whose URL equals the URL
        // of the media the session is playing, ignoring case.
        mImagePager.setDelegate(new ImagePager.ImagePagerDelegate() {
            @Override
            public boolean shouldDisplayCastImageForUrl(String urlStr) {
                MediaInfo mediaInfo = SessionManager.getInstance().getMediaInfo();
                if(mediaInfo == null) {
                    // Nothing is being cast, so no page shows the cast image.
                    return false;
                }
                return (urlStr != null && mediaInfo.getUrl() != null &&
                        mediaInfo.getUrl().toLowerCase().equals(
                                urlStr.toLowerCase()));
            }

            @Override
            public void didSelectPage(PosterListItem posterListItem) {}
        });

        mButtonPlay.setImageResource(R.drawable.play_circle_white_140x140);
        // The play button starts invisible; it is made visible elsewhere, if at all.
        mButtonPlay.setVisibility(View.INVISIBLE);

        // A banner ad is shown only when the config enables AdMob and the app reports no in-app
        // upgrade for this id.
        if (ConfigManager.getInstance().getConfigModel().isAdMobEnabled() &&
                !DivXMobileApp.getInstance().getHasInAppUpgrade("com.garlavo.divxmobile2016")) {
            String adUnit = ConfigManager.getInstance().getConfigModel().getGoogleAdUnitId();
            Log.d(TAG, "**** ad unit id is " + adUnit);
            FrameLayout contentView = (FrameLayout) rootView.findViewById(R.id.adcontainer);
            mAdView = new PublisherAdView(getActivity());
            mAdView.setAdUnitId(adUnit);
            mAdView.setAdSizes(AdSize.BANNER);
            contentView.addView(mAdView);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return rootView;
    }

    /**
     * Builds the list from a saved resource key if given, otherwise from the parcelled media
     * elements; with neither argument the list is empty.
     */
    private ArrayList<MediaResource> extractExtras() {
        ArrayList<MediaResource> posterResources = new ArrayList<MediaResource>();
        String resourceKey = getArguments().getString(EXTRA_POSTER_RESOURCES_KEY);
        if(resourceKey != null) {
            posterResources = AppPrefs.loadSerializablePhotoArrayList(getActivity(), resourceKey);
        } else {
            ArrayList<MediaElement> mediaElements = getArguments().
                    getParcelableArrayList(EXTRA_POSTER_MEDIA_ELEMENTS);
            if(mediaElements != null) {
                for (MediaElement mediaElement : mediaElements) {
                    posterResources.add(new MediaElementResource(mediaElement));
                }
            }
        }

        return posterResources;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<MediaResource> posterResources = extractExtras();

        // convert the generic media resources to structured poster classes...
        List<PosterListItem> posterItems = new ArrayList<PosterListItem>();
        for (MediaResource posterResource : posterResources) {
            // Null resources and those without a thumbnail are skipped, so pager positions can
            // differ from positions in the original list.
            if(posterResource != null && posterResource.getThumbUrl() != null) {
                PosterListItem posterItem = new PosterListItem(posterResource.getThumbUrl(), posterResource.getTitle(), posterResource);
                posterItems.add(posterItem);
            }
        }

        mPosterCount = posterItems.size();
        mImagePager.setPosterItems(posterItems);
        // Bundle.getInt returns 0 when the index is missing, so the first poster is shown by
        // default.
        int selectedIndex = getArguments().getInt(EXTRA_POSTER_SELECTED_INDEX);
        mImagePager.setCurrentItem(selectedIndex, false); // false for no smooth scroll to element on set...
        // The title is one-based: selectedIndex 2 with 10 posters gives "3 of 10".
        BusProvider.getInstance().post(new SetActionBarTitleEvent(selectedIndex + 1 + " of " + mPosterCount));
    }

    @Override
    public void onResume() {
        super.onResume();

	    Tracking.sendScreenName("android-cast-photos");

        // Registration happens in onResume and is undone in onPause in reverse order, so events
        // are received only while the fragment is in the foreground.
        BusProvider.getInstance().register(this);
        mImagePager.register();
        BusProvider.getInstance().post(new ShowFabEvent(false));
        // Marks the app's playback controls active while this screen is shown; onPause sets the
        // flag back to false.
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
        BusProvider.getInstance().post(new ShowFabEvent(true));
        // Clears the app memory cache whenever the screen leaves the foreground.
        DivXMobileApp.clearMemCache();
        mImagePager.unregister();
        BusProvider.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public void onStop() {
        // The background bitmap is released on stop, on destroy and on low memory; onCreateView
        // sets it again when the view is rebuilt.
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
    public void onLowMemory() {
        releaseBitmapResources();
        super.onLowMemory();
    }

    @Subscribe
    public void posterItemClickEvent(PosterItemClickEvent event) {
        Log.d(TAG, "Poster items clicked: " + event.getPosterListItem().getTitle());

        // Prefers the pager's current page over the clicked item, falling back to the event's item
        // only when the pager reports none.
        PosterListItem posterListItem = mImagePager.getCurrentItem();
        if(posterListItem == null) {
            Log.w(TAG, "mImagePager.getCurrentItem() returned null");
            posterListItem = event.getPosterListItem();
        }
        if(posterListItem == null) {
            Log.e(TAG, "no current item is set, ignoring event.");
        } else {
            final PosterListItem posterItem = posterListItem;
            // The conversion, the cast task start and the snackbar post all run on the UI thread.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Object o = posterItem.getData();
                    PhotoResource resource;

                    // Data already stored as a photo resource is cast as it is; a
                    // MediaElementResource is copied field by field into a new one, and any other
                    // type is logged and ignored.
                    if (o instanceof PhotoResource) {
                        resource = (PhotoResource) o;
                    } else if (o instanceof MediaElementResource) {
                        MediaResource mediaResource = (MediaResource) o;
                        try {
                            resource = new PhotoResource.Builder().
                                    publicUrl(mediaResource.getPublicUrl()).
                                    mimeType(mediaResource.getMimeType()).
                                    thumbUrl(mediaResource.getThumbUrl()).
                                    title(mediaResource.getTitle()).
                                    size(mediaResource.getSize()).
                                    build();
                        } catch (IllegalArgumentException e) {
                            // A builder failure reported as IllegalArgumentException is logged and
                            // nothing is cast for this click.
                            Log.e(TAG, "invalid public url for photo: " + e.getMessage());
                            return;
                        }
                    } else {
                        Log.e(TAG, "invalid media type for photo!");
                        return;
                    }

                    // Playback starts when the task ends, in either callback. The snackbar below is
                    // posted right away and does not wait for the task.
                    new CastImageTask(new CastImageTask.Delegate() {
                        @Override
                        public void onSuccess(PhotoResource photoResource) {
                            SessionManager sessionManager = SessionManager.getInstance();
                            sessionManager.playMedia(photoResource, null);
                        }

                        @Override
                        public void onFail(PhotoResource photoResource) {
                            // A photo with no local file is not resized; it is cast as it is.
                            SessionManager.getInstance().playMedia(photoResource, null);
                        }
                    }).execute(resource);

                    // todo: localize
                    BusProvider.getInstance().post(new SnackbarEvent("Casting " + resource.getTitle()));
                }
            });
        }
    }

    @Subscribe
    public void imagePagerPositionChangeEvent(ImagePagerPositionChangeEvent event) {
        Log.d(TAG, "imagePagerPositionChangeEvent() called with: " + "event = [" + event + "], event.getPosition() = [" + event.getPosition() + "]");
        int position = event.getPosition();
        // The position from the event is used as it is in the title, unlike the one-based index
        // set in onViewCreated.
        BusProvider.getInstance().post(new SetActionBarTitleEvent(position + " of " + mPosterCount));
    }
}

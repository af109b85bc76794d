/*
 * Shows photos full screen in a swipeable pager whose pages are PosterFragments, starting from the
 * photo passed in the arguments. In DMS mode the pager holds just that photo, built from its
 * public URL; otherwise a loader is started and the list is filled when a PostersAvailableEvent
 * arrives on the Otto bus, after which the page whose file name matches the starting photo is
 * selected. Changing pages updates the current photo and the action bar title. onPause clears the
 * state and onResume reads it back from the arguments, so the fragment must be resumed before
 * events can be handled.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.media.event.PostersAvailableEvent;
import com.garlavo.divxmobile2016.media.pager.DepthPageTransformer;
import com.garlavo.divxmobile2016.media.pager.PosterFragment;
import com.garlavo.divxmobile2016.media.pager.PosterListItem;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = PhotoViewerFragment.class.getSimpleName();

    private static final String EXTRA_SERIALIZABLE_PHOTO_RESOURCE = "EXTRA_SERIALIZABLE_PHOTO_RESOURCE";
    private static final String EXTRA_BOOLEAN_DMS_MODE = "EXTRA_BOOLEAN_DMS_MODE";

    @Bind(R.id.photo_viewpager) ViewPager     mViewPager;

    private PhotoPagerAdapter mPagerAdapter;
    /**
     * The same list object is handed to the adapter, so changes made here followed by
     * notifyDataSetChanged are what the pager shows.
     */
    private List<PosterListItem> mPosterItems;
    private PhotoResource mPhotoResource;
    private PostersPhotoLoader mPhotoLoader;
    private boolean mDmsMode;

    /**
     * The resource is stored as a Serializable argument and read back with a cast in onCreate and
     * onResume.
     */
    public static PhotoViewerFragment newInstance(PhotoResource resource, boolean isDmsMode) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SERIALIZABLE_PHOTO_RESOURCE, resource);
        args.putBoolean(EXTRA_BOOLEAN_DMS_MODE, isDmsMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Serializable photoResource = getArguments().getSerializable(EXTRA_SERIALIZABLE_PHOTO_RESOURCE);
        mPhotoResource = (PhotoResource) photoResource;
        mDmsMode = getArguments().getBoolean(EXTRA_BOOLEAN_DMS_MODE, false);
        mPhotoLoader = new PostersPhotoLoader(getActivity());

        // Sets the title before any page exists, using the photo passed in.
        BusProvider.getInstance().post(new SetActionBarTitleEvent(mPhotoResource.getTitle()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        ButterKnife.bind(this, rootView);

        mPosterItems = new ArrayList<PosterListItem>();

        mPagerAdapter = new PhotoPagerAdapter(getChildFragmentManager(), mPosterItems);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setPageTransformer(false, new DepthPageTransformer());

        return rootView;
    }

    @Subscribe
    public void photosAvailable(PostersAvailableEvent event) {
        // ignore the event when neither the poster list nor the photo resource is set
        if(mPosterItems == null && mPhotoResource == null) {
            return;
        }

        // Replaces the whole list and then notifies the adapter, so the pager never reads a list
        // out of step with its count.
        mPosterItems.clear();
        mPosterItems.addAll(event.getPosters());
        mPagerAdapter.notifyDataSetChanged();

        // Select the page whose file name matches the originally selected photo.
        try {
            // Compares the text from the last slash onward, for example ".../photos/img.jpg" and
            // "/sdcard/img.jpg" both give "/img.jpg"; a URL without a slash makes substring throw,
            // which the catch below logs, and then no page is selected.
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                PosterListItem posterItem = mPagerAdapter.getListItem(i);
                String remoteName = posterItem.getPosterUrl().substring(posterItem.getPosterUrl().lastIndexOf("/"));
                String localName = mPhotoResource.getLocalUrl().substring(mPhotoResource.getLocalUrl().lastIndexOf("/"));

                if(remoteName.equals(localName)) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "caught exception: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again because onPause set both fields to null and false.
        mPhotoResource = (PhotoResource) getArguments().getSerializable(EXTRA_SERIALIZABLE_PHOTO_RESOURCE);
        mDmsMode = getArguments().getBoolean(EXTRA_BOOLEAN_DMS_MODE, false);

	    Tracking.sendScreenName("android-local-photo-viewer");

        BusProvider.getInstance().register(this);
        mPhotoLoader.register();

        /*
         * In dms mode the single poster is built from the resource's
         * public url here instead of relying on the loader interface.
         */
        if(mDmsMode) {
            mPosterItems.clear();
            // In DMS mode the single poster uses the public URL as its image address.
            mPosterItems.add(0, new PosterListItem(mPhotoResource.getPublicUrl(), mPhotoResource.getTitle(), mPhotoResource));
            mPagerAdapter.notifyDataSetChanged();
        } else {
            // Loader id 0 with the photo loader as callbacks; the posters it yields are handled in
            // photosAvailable.
            getActivity().getSupportLoaderManager().initLoader(0, null, mPhotoLoader);
        }
    }

    @Override
    public void onPause() {
        // Invalidates every poster before the list is reset, so its cached state is not reused
        // after a resume.
        for (PosterListItem posterItem : mPosterItems) {
            posterItem.invalidate();
        }
        // Both are cleared while paused; onResume reads them back from the arguments.
        mPhotoResource = null;
        mDmsMode = false;

        mPhotoLoader.unregister();
        // Resets the loader callbacks directly with no loader, on the next step after
        // unregistering them.
        mPhotoLoader.onLoaderReset(null);

        BusProvider.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Takes the photo for the new page from the item's data; data of another type causes a cast
     * error that is only logged, leaving the title unchanged.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            PosterListItem posterItem = mPagerAdapter.getListItem(position);
            mPhotoResource = (PhotoResource) posterItem.getData();
            BusProvider.getInstance().post(new SetActionBarTitleEvent(mPhotoResource.getTitle()));
        } catch(Exception e) {
            e.printStackTrace();
            Log.d(TAG, "caught exception: " + e.getMessage());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*****************************************************************************
     * Class Definitions
     ****************************************************************************/
    public static class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the fragment's own list, so its count always follows that list.
         */
        private List<PosterListItem> mPosterListItems;

        public PhotoPagerAdapter(FragmentManager fm, List<PosterListItem> posterListItems) {
            super(fm);
            mPosterListItems = posterListItems;
        }

        /**
         * Creates a new PosterFragment for each page it is asked for and passes it the item at
         * that position.
         */
        @Override
        public Fragment getItem(int position) {
            PosterFragment posterFragment = new PosterFragment();
            posterFragment.setPosterListItem(mPosterListItems.get(position));
            return posterFragment;
        }

        @Override
        public int getCount() {
            return mPosterListItems.size();
        }

        public PosterListItem getListItem(int position) {
            return mPosterListItems.get(position);
        }
    }
}

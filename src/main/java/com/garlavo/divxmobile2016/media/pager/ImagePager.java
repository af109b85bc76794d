/*
 * Drives a poster ViewPager. The constructor wires an adapter over a list this class owns, a
 * page-change listener, a title TextSwitcher and the cast-button animations, and setPosterItems
 * refills that list so the adapter sees new posters. Selecting a page records the current item and
 * tells the delegate. When scrolling settles, the listener shows the item's title, asks the
 * delegate whether the cast image should animate in, and posts the 1-based position on the event
 * bus; a drag clears the title and scales the cast image out. Call register before poster taps
 * must reach posterItemClickEvent, and setCastImage before any scroll or placeholder change, since
 * those paths use the cast view.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.landatix.util.ImageResource;
import com.landatix.util.NetworkImageView;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.event.ImagePagerPositionChangeEvent;
import com.garlavo.divxmobile2016.media.event.PosterItemClickEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ImagePager {
    private final ImagePagerContainer mPagerContainer;

    private ViewPagerAdapter mPagerAdapter;
    /**
     * Shared by reference with mPagerAdapter; setPosterItems mutates this same instance instead of
     * replacing it, so the adapter's count and items follow it.
     */
    private List<PosterListItem> mPosterItems = new ArrayList<>();
    private TextSwitcher mTitle;
    private NetworkImageView mPlaceHolder;
    /**
     * Last item reported by onPageSelected, or the tapped item if no page has been selected yet;
     * it stays null until one of those happens.
     */
    private PosterListItem mCurrentItem;
    private ImagePagerDelegate mDelegate;
    /**
     * Has no default and must be supplied through setCastImage before the pager is dragged,
     * settles or gets a placeholder.
     */
    private View mCastImage;
    private Animation mCastAnimScaleIn;
    private Animation mCastAnimScaleOut;

    private static final String TAG = ImagePager.class.getSimpleName();

    public void register() {
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    public ImagePager(ImagePagerContainer container, ViewPager.PageTransformer pageTransformer, FragmentManager fm) {

        final Context context = container.getContext();
        mPagerContainer = container;

        mPagerAdapter = new ViewPagerAdapter(fm, mPosterItems);

        ViewPager pager = mPagerContainer.getViewPager();
        pager.setAdapter(mPagerAdapter);
        // Keeps one neighbouring page on each side built in addition to the current one.
        pager.setOffscreenPageLimit(1);
        // setPageMargin takes pixels, so the 16 is passed through Util.convertDpUnitsToPixelUnits
        // first.
        pager.setPageMargin((int) Util.convertDpUnitsToPixelUnits(16));
        pager.setPageTransformer(false, pageTransformer);
        // The page-change listener below is handed to this handler, and the pager calls the
        // handler rather than the listener directly.
        ViewPagerHandler handler = new ViewPagerHandler(pager);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected() called with: " + "position = [" + position + "]");
                // The lookup reads the shared mPosterItems, so the selected item always comes from
                // the list as last refilled.
                mCurrentItem = mPagerAdapter.getListItem(position);
                if (mDelegate != null) {
                    mDelegate.didSelectPage(mCurrentItem);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // TextSwitcher.setText puts the empty string into the next child and shows it, and
                // the idle branch below relies on that empty child.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mTitle.setText("");
                    // hide the "cast" image when sliding starts
                    if (mCastImage.getVisibility() == View.VISIBLE) {
                        // The view is set GONE only when the scale-out ends, so it keeps its
                        // layout space while animating.
                        mCastImage.startAnimation(mCastAnimScaleOut);
                        mCastImage.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mCastImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Nothing is shown until a page has been selected or a poster tapped.
                    if (mCurrentItem != null) {
                        Log.d(TAG, "*** Poster title is " + mCurrentItem.getTitle());

                        TextView t1 = (TextView) mTitle.getChildAt(0);
                        TextView t2 = (TextView) mTitle.getChildAt(1);
                        // After a drag one child holds the empty string, so the title is set. If
                        // both children still hold text because no drag happened since the last
                        // update, the title is left unchanged.
                        if (t1.getText().length() == 0 || t2.getText().length() == 0) {
                            mTitle.setText(mCurrentItem.getTitle());
                        }

                        // get the data of poster current item
                        Object data = mCurrentItem.getData();
                        String dataString = "null";
                        if (data != null) {
                            // if it is a MediaResource determine if we should display the
                            // "can cast" icon
                            if (data instanceof MediaResource) {
                                // Failures in the cast check are logged and swallowed, so the
                                // position event below is still posted.
                                try {
                                    updateCastImage((MediaResource) data);
                                } catch (Exception e) {
                                    Log.d(TAG, "caught exception: " + e.getMessage());
                                }
                            }
                            dataString = mCurrentItem.getData().toString();
                        }
                        Log.d(TAG, "*** Poster item data is " + dataString);

                        // Reads the pager's own current index and posts it 1-based, e.g. index 0
                        // is posted as 1.
                        int position = mPagerContainer.getViewPager().getCurrentItem();
                        BusProvider.getInstance().post(new ImagePagerPositionChangeEvent(position + 1));

                    }
                }
            }
        };
        handler.setOnPageChangeListener(onPageChangeListener);
        pager.setOnPageChangeListener(handler);

        // May be null when the root view has no such id; setPlaceHolderImageResouce checks for
        // that.
        mPlaceHolder = (NetworkImageView) mPagerContainer.getRootView().findViewById(R.id.image_place_holder);

        // Prefers the photo title view and falls back to poster_title; one of the two must exist,
        // because setFactory below uses the result.
        mTitle = (TextSwitcher) mPagerContainer.getRootView().findViewById(R.id.photo_poster_title);
        if (mTitle == null) {
            mTitle = (TextSwitcher) mPagerContainer.getRootView().findViewById(R.id.poster_title);
        }
        // The factory supplies the switcher's TextView children, which the idle branch reads back
        // as children 0 and 1 and casts to TextView.
        mTitle.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.coverflow_item_title, null);
                return textView;
            }
        });
        Animation slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.coverflow_title_slide_in_top);
        Animation slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.coverflow_title_slide_out_bottom);
        mTitle.setInAnimation(slideInAnimation);
        mTitle.setOutAnimation(slideOutAnimation);

        // Both cast animations are loaded once here and reused for every show and hide.
        mCastAnimScaleIn = AnimationUtils.loadAnimation(context, R.anim.cast_button_scale_in);
        mCastAnimScaleOut = AnimationUtils.loadAnimation(context, R.anim.cast_button_scale_out);
    }

    public void setDelegate(ImagePagerDelegate delegate) {
        mDelegate = delegate;
    }

    public void setPlaceHolderImageResouce(ImageResource imageResouce) {
        // When the layout has no placeholder view nothing changes, not even the cast image.
        if (mPlaceHolder != null) {
            // A null resource resets the placeholder to the default image, hides it and reveals
            // the cast image. A non-null one shows the placeholder full-bleed with center crop and
            // no padding, and makes the cast image INVISIBLE so it keeps its space.
            if (imageResouce == null) {
                mPlaceHolder.setImageResource(R.mipmap.image_placeholder);
                mPlaceHolder.setVisibility(View.GONE);

                // make the cast image visible once the placeholder is hidden
                mCastImage.setVisibility(View.VISIBLE);
            } else {
                // hide the cast image when the place holder is going to be shown
                mCastImage.setVisibility(View.INVISIBLE);

                mPlaceHolder.setImageResource(imageResouce);
                mPlaceHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mPlaceHolder.setPadding(0, 0, 0, 0);
                mPlaceHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setCastImage(View v) {
        mCastImage = v;
    }

    /**
     * Returns false only when moving the pager throws, and then no position event is posted;
     * otherwise index + 1 is posted at once, e.g. index 4 posts 5.
     */
    public boolean setCurrentItem(int index, boolean smoothScroll) {
        Log.d(TAG, "setCurrentItem() called with: " + "index = [" + index + "], smoothScroll = [" + smoothScroll + "]");
        boolean ret = true;
        try {
            mPagerContainer.getViewPager().setCurrentItem(index, smoothScroll);

            // Notify gallery position changed
            BusProvider.getInstance().post(new ImagePagerPositionChangeEvent(index + 1));
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public PosterListItem getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Copies into the list the adapter already holds, so notifyDataSetChanged is enough;
     * mCurrentItem is not reset here.
     */
    public void setPosterItems(List<PosterListItem> posterItems) {
        mPosterItems.clear();
        mPosterItems.addAll(posterItems);
        mPagerAdapter.notifyDataSetChanged();

    }

    /**
     * Called through the bus only while this pager is registered. The tapped item is used only
     * when no page has been selected yet; otherwise the cast check runs for mCurrentItem, whatever
     * was tapped.
     */
    @Subscribe
    public void posterItemClickEvent(PosterItemClickEvent event) {
        try {
            if (mCurrentItem == null) {
                mCurrentItem = event.getPosterListItem();
            }
            Object data = mCurrentItem.getData();
            if (data != null && data instanceof MediaResource) {
                updateCastImage((MediaResource) data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Caught exception: " + e.getMessage());
        }
    }

    /**
     * Evicts each item's poster URL from Picasso's cache so the next load fetches it again.
     */
    public void invalidate() {
        for (PosterListItem item : mPosterItems) {
            item.invalidate();
        }
    }

    /**
     * Only ever shows the cast image, making it VISIBLE when the scale-in starts; if the delegate
     * is absent or declines the public URL, the view is left as it is.
     */
    private void updateCastImage(MediaResource mediaResource) {
        if (mediaResource != null && mDelegate != null &&
                mDelegate.shouldDisplayCastImageForUrl(mediaResource.getPublicUrl())) {
            // show the cast button
            mCastImage.startAnimation(mCastAnimScaleIn);
            mCastImage.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mCastImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * didSelectPage receives each newly selected item; shouldDisplayCastImageForUrl is asked with
     * the media's public URL whenever the cast button might be shown.
     */
    public interface ImagePagerDelegate {
        void didSelectPage(PosterListItem item);

        boolean shouldDisplayCastImageForUrl(String url);
    }
}

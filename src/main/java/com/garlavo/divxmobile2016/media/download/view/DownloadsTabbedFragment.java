/*
 * Shows a downloads screen with two swipeable tabs, a videos list and a photos list, and builds
 * the action-sheet commands (play on phone, cast, upload, delete) that act on a chosen downloaded
 * item. onCreate makes the two child fragments and the shared command list, and onCreateView wires
 * the TabLayout and ViewPager so each one follows the other. The inner PagerAdapter hands the
 * pre-built fragments to the pager and re-captures whichever instances the pager actually uses, so
 * later commands reach the live videos fragment. Each command sends an analytics event before
 * acting, and the upload and cast paths first require a Wi-Fi connection.
 */
package com.garlavo.divxmobile2016.media.download.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.DeleteMediaResourceCommand;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Connectivity;
import com.garlavo.divxmobile2016.common.view.ActionSheetCommandListItem;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.util.UploadPicker;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadsTabbedFragment extends Fragment {

    private final static String TAG = DownloadsTabbedFragment.class.getSimpleName();

    private TabLayout mTabLayout;

    private ViewPager mViewPager;

    /**
     * One list of action-sheet entries, in the order added in onCreate; it is passed to the videos
     * fragment in onCreate and again each time the pager instantiates page 0.
     */
    private List<ActionSheetCommandListItem> mActionSheetCommands = new ArrayList();

    /**
     * Points at the videos page the pager is showing; the cast and delete commands read and reload
     * it, so it must track the instance returned by instantiateItem.
     */
    private VideosFragment mVideosFragment;

    private PhotosFragment mPhotosFragment;

    /**
     * Created once per fragment instance from the hosting activity and reused for every upload
     * started from the confirm dialog.
     */
    private UploadPicker mUploadPicker;

    /**
     * Builds the child fragments and commands here rather than in onCreateView, so the pager's
     * getItem has fragments to return and the command list exists before any page asks for it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUploadPicker = new UploadPicker(getActivity());

        mVideosFragment = new VideosFragment();
        // The list is still empty at this point; the four entries below are appended to this same
        // list object afterwards.
        mVideosFragment.setActionSheetCommands(mActionSheetCommands);
        mPhotosFragment = new PhotosFragment();

        // Play-on-phone entry: sends a tracking event with the file name as label and the duration
        // as value, then hands the item to LocalPlaybackCommand.
        mActionSheetCommands.add(
            new ActionSheetCommandListItem(
                R.mipmap.ic_play_circle_outline_white_24dp,
                getString(R.string.action_play_on_phone),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource target) {
                        // Returns false without tracking or playing when the fragment is detached
                        // or no item was given; in every other case this command returns true.
                        if (DownloadsTabbedFragment.this.isAdded() && target != null) {
                            String label = Media.getFilename(target);
                            long value = Media.getDuration(target);

                            new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-videos")
                                .setAction("android-ui-play-local")
                                .setLabel(label)
                                .setValue(value)
                                .build()
                                .send();

                            LocalPlaybackCommand command = new LocalPlaybackCommand(getActivity());
                            command.execute(target);
                            return true;
                        }
                        return false;
                    }
                }
            )
        );

        // Cast entry: it ignores the passed item and opens the carousel at the videos fragment's
        // current selection, sort direction and sort-by-date flag, so the carousel can rebuild the
        // same ordering.
        mActionSheetCommands.add(
            new ActionSheetCommandListItem(
                R.mipmap.ic_cast_white_24dp,
                getString(R.string.action_cast),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource target) {
                        if (!Connectivity.isConnectedWifi(getActivity())) {
                            // Display network and devices needed to cast dialog if no wifi
                            EventBus.getInstance().post(
                                new AlertDialogEvent(
                                    -1,
                                    getActivity().getString(R.string.dialog_title_cast_devices_not_found),
                                    getActivity().getString(R.string.dialog_message_no_wifi_no_device)
                                )
                            );
                        } else {
                            // Only reached on Wi-Fi, so analytics are recorded just for casts that
                            // actually start.
                            String label = Media.getFilename(target);
                            long value = Media.getDuration(target);

                            new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-videos")
                                .setAction("android-ui-cast")
                                .setLabel(label)
                                .setValue(value)
                                .build()
                                .send();

                            Carousel.transitionToCarousel(
                                getContext(),
                                getActivity().getSupportFragmentManager(),
                                Carousel.createDownloadsVideosCastArgs(
                                    mVideosFragment.getSelectedItemIndex(),
                                    mVideosFragment.getReverseSort(),
                                    mVideosFragment.getSortByDate()
                                )
                            );
                        }
                        // True in both branches, including when only the no-Wi-Fi alert was
                        // posted.
                        return true;
                    }
                }
            )
        );

        // Upload entry: without Wi-Fi it posts the same alert as the cast entry; otherwise it asks
        // for confirmation before uploading anything.
        mActionSheetCommands.add(
            new ActionSheetCommandListItem(
                R.mipmap.ic_cloud_upload_white_24dp,
                getString(R.string.action_upload),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource target) {
                        if (!Connectivity.isConnectedWifi(getActivity())) {
                            // Display network and devices needed to cast dialog if no wifi
                            EventBus.getInstance().post(
                                new AlertDialogEvent(
                                    -1,
                                    getActivity().getString(R.string.dialog_title_cast_devices_not_found),
                                    getActivity().getString(R.string.dialog_message_no_wifi_no_device)
                                )
                            );
                        } else {
                            // Final copy so the dialog's click listener, an anonymous class, can
                            // use the item later.
                            final MediaResource mediaToUpload = target;
                            // The dialog needs a live activity for its builder and strings; when
                            // the fragment is detached nothing is shown and the command still
                            // returns true.
                            if (getActivity() != null && DownloadsTabbedFragment.this.isAdded()) {
                                DivXMobileApp.getInstance().setCurrentActivity(getActivity());

                                // Message is the question text, a newline, then the item title and
                                // a question mark; cancel has no listener, so cancelling or
                                // dismissing uploads nothing.
                                AlertDialog confirmUploadDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.dialog_title_confirm_upload)
                                    .setMessage(
                                        getActivity().getString(R.string.dialog_message_are_you_sure_you_want_to_upload) +
                                            "\n" +
                                            target.getTitle() +
                                        "?"
                                    )
                                    .setIcon(R.drawable.stat_sys_upload)
                                    .setNegativeButton(R.string.button_cancel, null)
                                    .setPositiveButton(
                                        R.string.button_upload,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The uploading snackbar is posted before uploadFile
                                                // runs, so it appears even if the upload later
                                                // fails.
                                                EventBus.getInstance().post(
                                                    new SnackbarEvent(
                                                        getActivity().getString(R.string.message_prefix_uploading) +
                                                        " " +
                                                        mediaToUpload.getTitle() +
                                                        "..."
                                                    )
                                                );
                                                uploadFile(mediaToUpload, mUploadPicker);
                                            }
                                        }
                                    )
                                    .setCancelable(true)
                                    .create();

                                confirmUploadDialog.show();
                            }

                        }
                        return true;
                    }
                }
            )
        );

        // Delete entry: tracks the deletion under the videos or photos category, then always runs
        // the delete command, whatever the item type.
        mActionSheetCommands.add(
            new ActionSheetCommandListItem(
                R.mipmap.ic_delete_white_24dp,
                getString(R.string.action_delete),
                new Command<MediaResource>() {
                    @Override
                    public boolean execute(MediaResource target) {
                        // Videos report their duration as the event value and photos their size;
                        // any other resource type is deleted without a tracking event.
                        if (target instanceof VideoResource) {
                            String label = Media.getFilename(target);
                            long value = Media.getDuration(target);

                            new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-videos")
                                .setAction("android-ui-delete")
                                .setLabel(label)
                                .setValue(value)
                                .build()
                                .send();
                        } else if (target instanceof PhotoResource) {
                            String label = Media.getFilename(target);
                            new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-downloads-photos")
                                .setAction("android-ui-delete")
                                .setLabel(label)
                                .setValue(target.getSize())
                                .build()
                                .send();
                        }

                        // The callback reloads only the videos page, and only when the result
                        // carries a non-null Uri as its tracking tag.
                        DeleteMediaResourceCommand deleteMediaResourceCommand = new DeleteMediaResourceCommand(getActivity(), new CallbackResult<GeneralResult>() {
                            @Override
                            public void callback(GeneralResult result) {
                                // Unchecked cast: a tracking tag that is not a Uri would throw
                                // ClassCastException here.
                                Uri uri = (Uri)result.getTrackingTag();
                                if (uri != null) {
                                    mVideosFragment.loadData();
                                }
                            }
                        });
                        deleteMediaResourceCommand.execute(target);
                        return true;
                    }
                }
            )
        );

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, as required when the view is returned from
        // onCreateView.
        View rootView = inflater.inflate(R.layout.fragment_downloads_tabbed, container, false);
        mTabLayout = (TabLayout)rootView.findViewById(R.id.downloads_tablayout);
        // Tabs are added before the listener below is registered, so the automatic selection of
        // the first added tab does not call onTabSelected while mViewPager is still null.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.label_videos));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.label_photos));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Position 0 is videos and 1 is photos, matching the tab order above and the pager
                // pages; any other position sends no screen name.
                switch (position) {
                    case 0:
                        Tracking.sendScreenName("android-downloads-videos");
                        break;
                    case 1:
                        Tracking.sendScreenName("android-downloads-photos");
                        break;
                }
                // Moves the pager when the user taps a tab; the page-change listener below does
                // the reverse for swipes.
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mViewPager = (ViewPager)rootView.findViewById(R.id.downloads_viewpager);
        // Uses the child fragment manager because the pages are nested fragments owned by this
        // fragment.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Copies swipe position into the tab strip, which selects the tab and so also fires the
        // screen-name tracking above.
        mViewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with unregister in onPause, so this fragment
        // receives bus events only while it is in the foreground.
        EventBus.getInstance().register(this);
        // Posted on every resume so the title is set again when the user returns to this screen.
        EventBus.getInstance().post(
            new SetActionBarTitleEvent(
                getContext().getString(R.string.title_downloads)
            )
        );
    }

    @Override
    public void onPause() {
        // The shared memory cache is cleared each time this screen leaves the foreground.
        DivXMobileApp.clearMemCache();
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the references to the child fragments once this fragment is destroyed.
        mVideosFragment = null;
        mPhotosFragment = null;
        super.onDestroy();
    }

    /**
     * Tracks the upload with the same category and value rules as delete (duration for videos,
     * size for photos, none for other types), then starts it through the given picker.
     */
    private void uploadFile(MediaResource target, UploadPicker uploadPicker) {
        if (target instanceof VideoResource) {
            String label = Media.getFilename(target);
            long value = Media.getDuration(target);

            new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-ui-downloads-videos")
                .setAction("android-ui-upload")
                .setLabel(label)
                .setValue(value)
                .build()
                .send();
        } else if (target instanceof PhotoResource) {
            String label = Media.getFilename(target);
            new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-ui-downloads-photos")
                .setAction("android-ui-upload")
                .setLabel(label)
                .setValue(target.getSize())
                .build()
                .send();
        }

        // Wraps the single item in a new mutable ArrayList, since the picker's upload takes a
        // list.
        uploadPicker.upload(new ArrayList<MediaResource>(Collections.singletonList(target)));
    }

    /**
     * Serves exactly two pages; getItem gives the fragments made in onCreate, and instantiateItem
     * records whichever fragment the pager ends up using.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter can return a fragment it restored from saved state instead of
            // calling getItem, so the fields are refreshed from what it returns.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            // Page 0 gets the command list again so a restored videos fragment still has its
            // action sheet; the photos page is only stored.
            if (position == 0 && fragment instanceof VideosFragment) {
                mVideosFragment = (VideosFragment)fragment;
                mVideosFragment.setActionSheetCommands(mActionSheetCommands);
            } else if (position == 1 && fragment instanceof PhotosFragment) {
                mPhotosFragment = (PhotosFragment)fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 yields null; getCount keeps positions within that
            // range.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = mVideosFragment;
                    break;
                case 1:
                    fragment = mPhotosFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in onCreateView and the two cases in getItem.
            return 2;
        }
    }
}

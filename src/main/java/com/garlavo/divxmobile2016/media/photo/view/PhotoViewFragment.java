/*
 * Carousel page for photos that adds a bottom action bar with cast, share and delete, and casts
 * the selected photo when its preview is tapped. Sharing builds an ACTION_SEND intent from the
 * photo's URL, turning bare paths into file URIs and those into FileProvider content URIs. It
 * registers on the event bus so media session start events reach the carousel's onSessionStart.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ActionMenuView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.carousel.CarouselFragment;
import com.garlavo.divxmobile2016.media.event.MediaSessionStartEvent;
import com.squareup.otto.Subscribe;

import java.io.File;

public class PhotoViewFragment extends CarouselFragment
{
    public PhotoViewFragment()
    {
        // Required empty public constructor.
    }

    /**
     * The bus delivers session start events here while the fragment is registered; the method only
     * logs them and forwards them to the inherited handler.
     */
    @Subscribe
    public void sessionStart(MediaSessionStartEvent event)
    {
        Log.d("PhotoViewFragment", "sessionStart() called with: " + "event = [" + event + "]");
        onSessionStart(event);
    }

    @Override
    protected String getClassName()
    {
        return getClass().getName();
    }

    @Override
    protected void registerEventBus()
    {
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterEventBus()
    {
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void initBottomBar(ViewGroup parent)
    {
        // The bar is built in code and filled from menu_photo_carousel, so the menu's item IDs
        // must match the cases handled in mMenuItemClickListener.
        ActionMenuView bottomBar = new ActionMenuView(getContext());
        Menu menu = bottomBar.getMenu();
        getActivity().getMenuInflater().inflate(R.menu.menu_photo_carousel, menu);
        bottomBar.setOnMenuItemClickListener(mMenuItemClickListener);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // The 8 dp margins are converted to pixels, for example 24 px at a density of 3.
        lp.setMarginStart((int) Util.convertDpUnitsToPixelUnits(8));
        lp.setMarginEnd((int) Util.convertDpUnitsToPixelUnits(8));
        parent.addView(bottomBar, lp);
    }

    @Override
    protected void onPreviewImageClick(View view)
    {
        // Tapping the preview does the same as the cast menu item.
        castSelectedItem();
    }

    private ActionMenuView.OnMenuItemClickListener mMenuItemClickListener = new ActionMenuView.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
            Intent shareIntent;
            MediaResource mediaResource;
            switch (menuItem.getItemId())
            {
                case R.id.action_photo_cast:
                    castSelectedItem();
                    return true;

                case R.id.action_photo_share:
                    // When the photo has no URL, the intent is null and a snackbar is posted
                    // instead of opening the chooser.
                    mediaResource = getSelectedItem();
                    shareIntent = createShareIntent(mediaResource);
                    if(shareIntent != null)
                    {
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_to)));
                    } else
                    {
                        EventBus.getInstance().post(new SnackbarEvent("DEBUG: error sharing photo..."));
                    }
                    break;

                case R.id.action_photo_delete:
                    deleteSelectedItem();
                    return true;

                default:
                    break;
            }
            return false;
        }
    };

    private Intent createShareIntent(MediaResource mediaResource)
    {
        String url = Media.getUrlForMediaResource(mediaResource);
        if(url == null)
        {
            return null;
        }

        if(!url.contains("://"))
        {
            if(url.startsWith("/"))
            {
                url = url.substring(1);
            }

            url = "file:///" +url;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // From Android 7 a file:// uri may not leave the app, so a local photo goes out through the
        // app's FileProvider, readable by the receiver.
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme())) {
            // The authority is the package name plus ".provider", so it must match the provider
            // the app declares; FileProvider throws IllegalArgumentException for a file outside
            // its configured paths.
            uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(uri.getPath()));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The type comes from the resource's reported MIME type, not from the file, and receivers
        // filter on it.
        shareIntent.setType(mediaResource.getMimeType());
        return shareIntent;
    }

    /**
     * Replaces the main content with PhotoEditFragment for the given resource, with fades in both
     * directions, and adds the step to the back stack so Back returns to the carousel.
     */
    private Command<MediaResource> mPhotoEditCommand = new Command<MediaResource>()
    {
        @Override
        public boolean execute(MediaResource target)
        {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out)
                    .replace(R.id.content_main, PhotoEditFragment.newInstance(target))
                    .addToBackStack(null)
                    .commit();

            return true;
        }
    };
}

/*
 * Opens a photo in a full-screen viewer. It first logs a display analytics event named after the
 * photo's file, then replaces the main content area with a viewer fragment on the back stack. The
 * two-argument execute stores the server-mode flag, which the one-argument execute later passes to
 * the viewer. That flag stays on the instance, so a later direct call to the one-argument form
 * reuses the last value set.
 */
package com.garlavo.divxmobile2016.action;

import android.support.v4.app.FragmentManager;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.photo.PhotoViewerFragment;

import java.io.File;

public class PhotoPlaybackCommand implements Command<PhotoResource> {
    private final FragmentManager mFragmentManager;
    private boolean mDmsMode = false;

    public PhotoPlaybackCommand(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public boolean execute(PhotoResource data, boolean isDmsMode) {
        mDmsMode = isDmsMode;
        // Short-circuit evaluation means that with no fragment manager, neither the analytics
        // event nor the transaction happens, and the result is false.
        return mFragmentManager != null && execute(data);
    }

    @Override
    public boolean execute(PhotoResource data) {
        String filename = "";
        // The file name used as the analytics action comes from the local path when there is one,
        // and otherwise from the public URL.
        if (data.getLocalUrl() != null) {
            File f = new File(data.getLocalUrl());
            filename = f.getName();
        } else {
            int index = data.getPublicUrl().lastIndexOf("/");
            filename = data.getPublicUrl().substring(index + 1);
        }

        // Analytics: send display event
        Tracking.Builder builder = new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-display-photo-local")
                .setAction(filename)
                .setLabel(data.getMimeType())
                .setValue(data.getSize());
        builder.build().send();

        // The back stack entry lets the back button return to the screen that was replaced.
        mFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.scale_fade_in,
                        R.anim.abc_fade_out,
                        R.anim.scale_fade_in,
                        R.anim.abc_fade_out)
                .replace(R.id.content_main, PhotoViewerFragment.newInstance(data, mDmsMode))
                .addToBackStack(null)
                .commit();

        // Returns false in every case, even after the transaction is committed.
        return false;
    }
}

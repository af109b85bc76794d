/*
 * Robolectric tests that resolve resources and the FileProvider authority the way the app does, so
 * a change in resource ids, drawable types or the manifest shows up here.
 */
package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Resources and manifest entries that the code reaches by number, by cast or by authority. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /** ThumbManager, NowPlayingController and ThumbnailViewHolder load "android.resource://<package>/2130837677". */
    @Test
    public void defaultThumbnailNumberIsTheVideoThumbnailDrawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The literal id is checked by type and by entry name, so the test fails if regenerated
        // resource ids move that number to another resource.
        assertEquals("drawable", res.getResourceTypeName(2130837677));
        assertEquals("ic_video_60x60", res.getResourceEntryName(2130837677));
        assertNotNull(res.getDrawable(2130837677, null));
    }

    /** Download, upload and casting indicators cast these drawables to AnimationDrawable. */
    @Test
    public void progressIndicatorsAreAnimations() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each id is turned into a drawable with no theme, and the assertion message is the entry
        // name, so a failure names the drawable that is not an animation.
        for (int id : new int[] {R.drawable.stat_sys_download, R.drawable.stat_sys_upload, R.drawable.action_casting}) {
            assertTrue(res.getResourceEntryName(id), res.getDrawable(id, null) instanceof AnimationDrawable);
        }
    }

    /** MediaUtil and DmsVideosUploader share files through "<package>.provider". */
    @Test
    public void fileProviderSharesExternalFiles() {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(null), "clip.mp4");
        // getUriForFile fails when no provider is declared under this authority or its configured
        // paths don't cover the external files folder, so reaching the checks below proves both.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
        assertEquals("content", uri.getScheme());
        assertEquals("com.garlavo.divxmobile2016.provider", uri.getAuthority());
    }
}

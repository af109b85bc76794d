/*
 * Exercises the application's per-tag file status map directly: set, read, read of an unknown tag,
 * and clear.
 */
package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.divxmobile2016.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Transfer rows show the status recorded under their tracking tag; FileStatusReceiver picks the
 * completion signal from the recorded operation; a cleared tag reads as idle again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DivXMobileApp.class)
public class FileStatusMapTest {

    @Test
    public void statusIsReadFromTheLastOperationAndIdleWhenCleared() {
        DivXMobileApp app = DivXMobileApp.getInstance();
        // Any int serves as a tag; this one is the hash code of a path.
        int tag = "/sdcard/Download/clip.mp4".hashCode();
        assertEquals(Media.FileStatus.IDLE, app.getFileStatus(tag));

        app.setFileStatus(tag, new Media.FileOpUpload(Media.FileStatus.UPLOADING));
        // A second set for the same tag replaces the first, so the status reads ERROR.
        app.setFileStatus(tag, new Media.FileOpUpload(Media.FileStatus.ERROR));
        assertEquals(Media.FileStatus.ERROR, app.getFileStatus(tag));
        assertTrue(app.getFileOperation(tag).isOperationUpload());
        // A neighbouring tag with nothing recorded reads IDLE rather than failing.
        assertEquals(Media.FileStatus.IDLE, app.getFileStatus(tag + 1));

        app.clearFileStatus(tag);
        assertEquals(Media.FileStatus.IDLE, app.getFileStatus(tag));
        // After clearing, the operation is null while the status falls back to IDLE.
        assertNull(app.getFileOperation(tag));
    }
}

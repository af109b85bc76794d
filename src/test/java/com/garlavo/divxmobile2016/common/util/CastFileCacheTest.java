/*
 * Exercises ImageUtil.CastFileCache, a fixed number of slots filled in turn. insert returns the
 * path it displaces, and exists looks up a cached file by the input's file name while that file is
 * still on disk.
 */
package com.garlavo.divxmobile2016.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** CastImageTask reuses scaled images through the cache and deletes the file an insert replaces. */
public class CastFileCacheTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void slotsFillInTurnAndGiveBackTheReplacedPath() throws Exception {
        ImageUtil.CastFileCache cache = new ImageUtil.CastFileCache(2);
        String first = mTemp.newFile("a.jpg").getPath();
        String second = mTemp.newFile("b.jpg").getPath();

        assertEquals(0, cache.getPosition());
        assertNull(cache.insert(first));
        // Trace at capacity 2: first fills slot 0, and the repeat returns first without using a
        // slot. second then fills slot 1 and wraps the position to 0, and c displaces first,
        // moving the position to 1.
        assertEquals(first, cache.insert(first));
        assertNull(cache.insert(second));
        assertEquals(0, cache.getPosition());
        assertEquals(first, cache.insert("/cast/0/c.jpg"));
        assertEquals(1, cache.getPosition());
    }

    @Test
    public void existsFindsTheScaledFileByInputNameWhileItIsOnDisk() throws Exception {
        ImageUtil.CastFileCache cache = new ImageUtil.CastFileCache(2);
        File scaled = mTemp.newFile("photo.jpg");
        cache.insert(scaled.getPath());

        // Matched on the name photo.jpg alone, though the input sits in another directory.
        assertEquals(scaled.getPath(), cache.exists("/sdcard/DCIM/photo.jpg"));
        assertNull(cache.exists("/sdcard/DCIM/other.jpg"));
        scaled.delete();
        assertNull(cache.exists("/sdcard/DCIM/photo.jpg"));
    }
}

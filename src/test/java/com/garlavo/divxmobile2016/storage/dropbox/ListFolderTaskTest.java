/*
 * Checks that ListFolderTask delivers a paged listing as one result. A DbxClientV2 is built on
 * PagedRequestor, which answers the first list_folder POST with one entry and has_more set, and
 * list_folder/continue with two entries and has_more clear. The task runs on an executor that
 * calls run on the calling thread, so its background part has finished when executeOnExecutor
 * returns, and idling the main looper delivers the callback. Every callback call appends to
 * mResults, so the list's size counts how often it fired.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/** The browser's callback takes one result, so every page of a listing must reach it. */
@RunWith(RobolectricTestRunner.class)
public class ListFolderTaskTest {

    /** Answers list_folder with a first page and list_folder/continue with the last one. */
    private static class PagedRequestor extends HttpRequestor {
        /**
         * Every POST URL in request order; two entries mean the first call plus one continue.
         */
        final List<String> mUrls = new ArrayList<>();
        /**
         * Status given to every response; setting 500 makes the very first request fail.
         */
        int mStatus = 200;

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // The listing only POSTs, so any GET or PUT fails with an IOException instead of being
            // answered.
            throw new IOException("not used");
        }

        @Override
        public Uploader startPost(final String url, Iterable<Header> headers) {
            mUrls.add(url);
            // The request body the client writes is discarded; the answer depends only on the URL.
            return new Uploader(new ByteArrayOutputStream()) {
                @Override public void close() { }
                @Override public void abort() { }
                @Override public Response finish() {
                    // The continue URL gets the last page; every other POST gets the first page.
                    String json = url.endsWith("/continue")
                            ? page(false, "/b.jpg", "/c.jpg")
                            : page(true, "/a.jpg");
                    // The status applies to every body, so with 500 the client takes even
                    // well-formed JSON as a failure.
                    return new Response(mStatus, new ByteArrayInputStream(json.getBytes()),
                            Collections.<String, List<String>>emptyMap());
                }
            };
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            throw new IOException("not used");
        }

        /**
         * The JSON is produced by the SDK's own serializer, so it is in the form the client
         * parses.
         */
        private static String page(boolean hasMore, String... paths) {
            List<DbxFiles.Metadata> entries = new ArrayList<>();
            for (String path : paths) {
                // substring(1) drops the leading slash to make the name; the full path is the
                // pathLower the test reads back.
                entries.add(new DbxFiles.FolderMetadata(path.substring(1), path, null, "id:" + path, null, null));
            }
            // hasMore sets both the page's flag and its cursor: cursor1 while pages remain,
            // cursor2 on the last.
            return new DbxFiles.ListFolderResult(entries, hasMore ? "cursor1" : "cursor2", hasMore).toJson(false);
        }
    }

    /**
     * Runs each task on the calling thread, so the test needs no background waiting.
     */
    private final Executor mNow = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final List<Object> mResults = new ArrayList<>();

    private void list(PagedRequestor requestor) {
        // Every request from this client goes through requestor, whatever the token.
        DbxClientV2 client = new DbxClientV2(new DbxRequestConfig("test", "en_US", requestor), "token");
        new ListFolderTask(client.files, new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(DbxFiles.ListFolderResult result) {
                mResults.add(result);
            }

            @Override
            public void onError(Exception e) {
                mResults.add(e);
            }
        }).executeOnExecutor(mNow, "");
        // The callback is posted to the main looper; idling delivers it before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allPagesAreMergedInOrderIntoOneResult() {
        PagedRequestor requestor = new PagedRequestor();
        list(requestor);

        // One list_folder and one continue call: the task followed has_more to the end.
        assertEquals(2, requestor.mUrls.size());
        // One callback for two pages shows the pages were merged before delivery.
        assertEquals(1, mResults.size());
        DbxFiles.ListFolderResult result = (DbxFiles.ListFolderResult) mResults.get(0);
        List<String> paths = new ArrayList<>();
        for (DbxFiles.Metadata entry : result.entries) {
            paths.add(entry.pathLower);
        }
        // The first page's entry comes before the second page's, in their original order.
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"), paths);
        // The merged result carries the last page's has_more, which is false.
        assertFalse(result.hasMore);
    }

    @Test
    public void aFailedRequestReachesOnErrorOnly() {
        PagedRequestor requestor = new PagedRequestor();
        requestor.mStatus = 500;
        list(requestor);

        // The failure produces a single callback entry, the exception, with no data result
        // alongside it.
        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0) instanceof Exception);
    }
}

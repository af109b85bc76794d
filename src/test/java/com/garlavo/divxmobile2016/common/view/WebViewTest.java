/*
 * Shows that the page fragment accepts a URL before its view exists and loads it once the fragment
 * is created. Later URLs are loaded immediately.
 */
package com.garlavo.divxmobile2016.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity commits the page fragment and then, at once, hands it the URL. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void aUrlGivenBeforeTheViewExistsIsLoadedWithIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebView webView = new WebView();
        // commit() is asynchronous, so the fragment has no view until the main looper runs.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, webView)
                .addToBackStack(null)
                .commit();
        webView.loadUrl("http://127.0.0.1/legal");
        // Null here proves the URL was taken before any page existed.
        assertNull(webView.getView());

        // Running the queued main-thread work creates the view, which then loads the URL given
        // earlier.
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView page = (android.webkit.WebView) webView.getView();
        assertEquals("http://127.0.0.1/legal", shadowOf(page).getLastLoadedUrl());

        // once shown, a new URL loads straight away
        webView.loadUrl("http://127.0.0.1/faq");
        assertEquals("http://127.0.0.1/faq", shadowOf(page).getLastLoadedUrl());
    }
}

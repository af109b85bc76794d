/*
 * A fragment that owns a platform WebView, created in onCreateView and destroyed in onDestroyView.
 * mUrl keeps the last URL asked for, so the page is loaded again whenever the view is recreated,
 * for example when the fragment comes back from the back stack.
 */
package com.garlavo.divxmobile2016.common.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * Shows a web page full screen. loadUrl() may be called before the fragment has its view (right
 * after the transaction is committed): the URL is kept and loaded once the view exists.
 */
public class WebView extends Fragment {
    private static final String TAG = WebView.class.getSimpleName();

    private android.webkit.WebView mWebView;
    private String mUrl;

    public WebView() {
    }

    public void loadUrl(String url) {
        Log.d(TAG, "loadUrl() called with: url = [" + url + "]");
        mUrl = url;
        // Before onCreateView or after onDestroyView there is no view, and the URL only waits in
        // mUrl.
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new android.webkit.WebView(getActivity());
        // Links open in this view, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Frees the WebView's resources and drops the reference, so a later loadUrl does not
            // reach a destroyed view.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}

/*
 * Event holding one url string, stored with no validation.
 */
package com.garlavo.divxmobile2016.common.event;

public class LaunchWebViewEvent {

    private final String mUrl;

    public LaunchWebViewEvent(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}

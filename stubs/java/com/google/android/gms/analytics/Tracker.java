// Stand-in for Google Analytics (Play services): keeps every hit it is sent and sends nowhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private String mScreenName;

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * The current screen name goes with each hit under "&cd".
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mSentHits.add(hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        // The library's Tracker has no such method; this copy does not change with later sends.
        return Collections.unmodifiableList(new ArrayList<>(mSentHits));
    }
}

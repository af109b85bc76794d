/*
 * Base IntentService for analytics. Each incoming Intent is turned by the subclass into a Tracking
 * event, which is sent only when it is non-null. The service method name is kept so subclasses can
 * build their action strings from it.
 */
package com.garlavo.divxmobile2016.analytics;

import android.app.IntentService;
import android.content.Intent;

public abstract class TrackMedia extends IntentService {

    public enum ResultType {
        SUCCESS, FAILURE
    }

    private final String mServiceMethod;

    public TrackMedia(String name, String serviceMethod) {
        super(name);
        mServiceMethod = serviceMethod;
    }

    public String getServiceMethod() { return mServiceMethod; }

    @Override
    protected void onHandleIntent(Intent intent) {
        Tracking tracking = buildTrackingInfo(intent);
        if (tracking != null) {
            tracking.send();
        }
    }

    protected abstract Tracking buildTrackingInfo(Intent intent);
}

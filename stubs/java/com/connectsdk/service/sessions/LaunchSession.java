/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Something launched on a device (media or a web app); closing it ends it there.
 */
public class LaunchSession {
    private final String mAppId;
    private final DeviceService mService;

    public LaunchSession(String appId, DeviceService service) {
        mAppId = appId;
        mService = service;
    }

    public DeviceService getService() {
        return mService;
    }

    public void close(ResponseListener<Object> listener) {
        mService.closeLaunchSession(this, listener);
    }

    @Override
    public String toString() {
        return mAppId + " on " + mService.getServiceName();
    }
}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.sessions;

import com.connectsdk.core.Util;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * A web app launched on a webOS TV; once connected, media goes through the TV it runs on.
 */
public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }

    public LaunchSession launchSession;
    private final WebOSTVService mService;
    private boolean mConnected;

    public WebAppSession(LaunchSession launchSession, WebOSTVService service) {
        this.launchSession = launchSession;
        mService = service;
    }

    /**
     * This stub only checks the TV service and sets a flag; ConnectSDK opens a channel to the
     * running web app.
     */
    public void connect(ResponseListener<Object> listener) {
        if (!mService.isConnected()) {
            Util.postError(listener, new ServiceCommandError(500, "TV is not connected"));
            return;
        }
        mConnected = true;
        Util.postSuccess(listener, null);
    }

    public void disconnectFromWebApp() {
        mConnected = false;
    }

    public MediaControl getMediaControl() {
        return mService;
    }

    public MediaPlayer getMediaPlayer() {
        return mService;
    }

    @Override
    public String toString() {
        return launchSession + (mConnected ? " (connected)" : "");
    }
}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;
import com.connectsdk.standin.StandInTv;

/**
 * webOS TV: media goes through a web app launched on the connected TV.
 */
public class WebOSTVService extends DeviceService {

    WebOSTVService(StandInTv tv, ServiceDescription description) {
        super("webOS TV", tv, description, FULL);
    }

    public void launchWebApp(String webAppId, WebAppSession.LaunchListener listener) {
        if (!isConnected()) {
            Util.postError(listener, new ServiceCommandError(500, "TV is not connected"));
            return;
        }
        // This stub answers with a new session at once; ConnectSDK asks the TV to launch the web
        // app.
        Util.postSuccess(listener, new WebAppSession(new LaunchSession(webAppId, this), this));
    }

    public void closeWebApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        closeLaunchSession(launchSession, listener);
    }
}

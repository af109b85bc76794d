/*
 * Extends the library's Android UPnP service only to start the stack that it creates.
 */
package com.landatix.tools;

/**
 * The UPnP service the app binds. jUPnP's Android service builds the UPnP stack in onCreate but,
 * unlike Cling's, does not start it, so its registry and control point would stay null.
 */
public class AndroidUpnpServiceImpl extends org.jupnp.android.AndroidUpnpServiceImpl {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come after super.onCreate, which builds upnpService.
        upnpService.startup();
    }
}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.config;

/**
 * What a device service says about itself when it is discovered.
 */
public class ServiceDescription {
    private final String mManufacturer;

    public ServiceDescription(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public String getManufacturer() {
        return mManufacturer;
    }
}

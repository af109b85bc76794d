/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.capability;

/**
 * Common base of the capability interfaces.
 */
public interface CapabilityMethods {
    /**
     * ConnectSDK also has VERY_LOW, LOW, HIGH and VERY_HIGH; this stub has only these two.
     */
    enum CapabilityPriorityLevel {
        NOT_SUPPORTED, NORMAL
    }
}

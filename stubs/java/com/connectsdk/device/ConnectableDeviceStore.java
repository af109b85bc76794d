/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.device;

/**
 * Keeps devices between runs. The stand-in discovery keeps none, so only null is handed in.
 */
public interface ConnectableDeviceStore {
}

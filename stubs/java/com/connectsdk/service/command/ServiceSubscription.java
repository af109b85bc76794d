/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.command;

/**
 * A listener registered for repeated answers; unsubscribe() stops them.
 */
public interface ServiceSubscription<T> {
    void unsubscribe();
}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.command;

/**
 * The service has no capability for the command.
 */
public class NotSupportedServiceCommandError extends ServiceCommandError {
    public NotSupportedServiceCommandError() {
        super(503, "not supported by this service");
    }
}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service.command;

/**
 * A command sent to a device service. The stand-in services answer in process, so it carries
 * nothing; it is here as the type SocketResponseListener names.
 */
public class ServiceCommand {
}

/*
 * Constants for implementers: a log tag string and a fixed port number.
 */
package com.landatix;

public interface Config  {
    String APP_LOG_TAG = "divxmobile";
    int HTTP_SERVER_PORT = 6661;
}

/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package com.garlavo.divxmobile2016.common.event;

public class DownloadCounterUpdateEvent {
}

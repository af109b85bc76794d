/*
 * Immutable value holding one local URI string, set at construction and only read afterwards.
 */
package com.garlavo.divxmobile2016.media.download;

public class FileDownloadEvent {
    private final String mLocalUri;

    public FileDownloadEvent(String localUri) {
        mLocalUri = localUri;
    }

    public String getLocalUri() {
        return mLocalUri;
    }
}

/*
 * Bus event posted when a download ends, successfully or not, carrying its local file path, which
 * can be null after a failure.
 */
package com.garlavo.divxmobile2016.download;

public class FileDownloadEvent {
    private final String mLocalUri;

    public FileDownloadEvent(String localUri) {
        mLocalUri = localUri;
    }

    public String getLocalUri() {
        return mLocalUri;
    }
}

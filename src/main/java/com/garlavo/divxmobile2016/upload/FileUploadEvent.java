/*
 * Holds one local URL string, set at construction and returned by getLocalUri.
 */
package com.garlavo.divxmobile2016.upload;

public class FileUploadEvent {
    private String mLocalUrl;

    public FileUploadEvent(String localUrl) {
        mLocalUrl = localUrl;
    }

    public String getLocalUri() {
        return mLocalUrl;
    }
}

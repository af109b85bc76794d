/*
 * Holds the outcome passed to the fast-start callback: a Status and an output file path, both
 * fixed at construction. FastStartCommand reads only the status code and treats zero as success.
 */
package com.garlavo.divxmobile2016.media.util;

import com.garlavo.divxmobile2016.common.Result;
import com.garlavo.divxmobile2016.common.Status;

public class FastStartResult implements Result {

    private final Status mStatus;
    private final String mOutputFilepath;

    public FastStartResult(String outputFilepath, Status status) {
        mOutputFilepath = outputFilepath;
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public String getOutputFilepath() {
        return mOutputFilepath;
    }
}

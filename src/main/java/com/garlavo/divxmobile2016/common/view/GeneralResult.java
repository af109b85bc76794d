/*
 * Wraps a Status with an optional tracking tag and reports whether the status code is OK or
 * CANCEL. Both checks read the status given at construction.
 */
package com.garlavo.divxmobile2016.common.view;

import com.garlavo.divxmobile2016.common.Result;
import com.garlavo.divxmobile2016.common.ResultCode;
import com.garlavo.divxmobile2016.common.Status;

/**
 * Result that has a simple result code and an optional tracking tag.
 */
public class GeneralResult implements Result {
    private final Status mStatus;
    private final Object mTrackingTag;

    public GeneralResult(Status status, Object trackingTag) {
        mStatus = status;
        mTrackingTag = trackingTag;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public boolean isSuccess() {
        // Any code other than ResultCode.OK, CANCEL included, makes this false.
        return mStatus.getCode() == ResultCode.OK;
    }

    public boolean isCanceled() {
        return mStatus.getCode() == ResultCode.CANCEL;
    }

    public Object getTrackingTag() {
        return mTrackingTag;
    }

}

/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.standin.StandInTv;

/**
 * DLNA renderer: a failed fetch shows in the transport status, so getPlayState answers
 * ERROR_CODE_TRANSORT_STATUS_ERROR_OCCURRED.
 */
public class DLNAService extends DeviceService {

    public static final int ERROR_CODE_TRANSORT_STATUS_ERROR_OCCURRED = 1000;

    DLNAService(StandInTv tv, ServiceDescription description) {
        super("DLNA", tv, description, FULL);
    }

    @Override
    protected int getPlaybackErrorCode() {
        return ERROR_CODE_TRANSORT_STATUS_ERROR_OCCURRED;
    }
}

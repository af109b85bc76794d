/*
 * Holds a session id and an item id and makes the pair Parcelable. writeToParcel and CREATOR hand
 * the per-field work to DlnaSessionDataParcelablePlease, so the field order lives in one place for
 * both writing and reading.
 */
package com.landatix.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.hannesdorfmann.parcelableplease.annotation.ParcelablePlease;

@ParcelablePlease
public class DlnaSessionData implements Parcelable {
    protected String sessionId;
    protected String itemId;

    public DlnaSessionData(String sessionId, String itemId) {
        this.sessionId = sessionId;
        this.itemId = itemId;
    }

    /**
     * No-argument constructor for CREATOR, which builds an empty object and then fills both fields
     * from the parcel.
     */
    protected DlnaSessionData() {}

    public String getSessionId() {
        return sessionId;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        DlnaSessionDataParcelablePlease.writeToParcel(this, dest, flags);
    }

    public static final Creator<DlnaSessionData> CREATOR = new Creator<DlnaSessionData>() {
        public DlnaSessionData createFromParcel(Parcel source) {
            DlnaSessionData target = new DlnaSessionData();
            DlnaSessionDataParcelablePlease.readFromParcel(target, source);
            return target;
        }

        public DlnaSessionData[] newArray(int size) {
            return new DlnaSessionData[size];
        }
    };
}

/*
 * Copies the two DlnaSessionData fields to and from a Parcel in the fixed order sessionId then
 * itemId, which both methods must share.
 */
package com.landatix.data;

import android.os.Parcel;

public class DlnaSessionDataParcelablePlease {
    public static void writeToParcel(DlnaSessionData source, Parcel parcel, int flags) {
        parcel.writeString(source.sessionId);
        parcel.writeString(source.itemId);
    }

    public static void readFromParcel(DlnaSessionData target, Parcel parcel) {
        target.sessionId = parcel.readString();
        target.itemId =  parcel.readString();
    }
}

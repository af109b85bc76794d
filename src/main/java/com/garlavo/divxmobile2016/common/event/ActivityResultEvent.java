/*
 * An immutable carrier of the three onActivityResult arguments, exposed as public final fields.
 * mData may be null when the result carried no intent.
 */
package com.garlavo.divxmobile2016.common.event;

import android.content.Intent;

/**
 * An activity result that VendingManager did not consume, handed on to the bus.
 */
public class ActivityResultEvent {

    public final int mRequestCode;
    public final int mResultCode;
    public final Intent mData;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
    }
}

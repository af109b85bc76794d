// Stand-in for Google Play services Drive events: the result of a Drive upload with its tracking
// tags.
package com.google.android.gms.drive.events;

import java.util.List;

public final class CompletionEvent {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    private final int mStatus;
    private final List<String> mTrackingTags;
    private boolean mDismissed;

    public CompletionEvent(int status, List<String> trackingTags) {
        mStatus = status;
        mTrackingTags = trackingTags;
    }

    public int getStatus() {
        return mStatus;
    }

    public List<String> getTrackingTags() {
        return mTrackingTags;
    }

    public void dismiss() {
        mDismissed = true;
    }

    public boolean isDismissed() {
        return mDismissed;
    }

    @Override
    public String toString() {
        return "CompletionEvent[status=" + mStatus + ", tags=" + mTrackingTags + "]";
    }
}

// Stand-in for Google Play services Drive events: the result of a Drive upload with its tracking
// tags (status 0 is success).
package com.google.android.gms.drive.events;

import java.util.List;

public final class CompletionEvent {
    private final int mStatus;
    private final List<String> mTrackingTags;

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

    /**
     * There is no Drive service here to acknowledge the event to.
     */
    public void dismiss() {
    }
}

/*
 * Immutable event holding a single enabled flag, fixed at construction and read through isEnabled.
 */
package com.garlavo.divxmobile2016.transcode;

public class TranscodePreferenceChangeEvent {
    private final boolean mEnabled;

    public TranscodePreferenceChangeEvent(boolean isEnabled) {
        mEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

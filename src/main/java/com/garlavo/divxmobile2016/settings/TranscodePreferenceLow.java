/*
 * Configures Low quality by passing 1280x720 and 250000 to the parent constructor.
 */
package com.garlavo.divxmobile2016.settings;

public class TranscodePreferenceLow extends TranscodePreference {
    public TranscodePreferenceLow() {
        super(QualityLevel.Low, "1280x720", 250000);
    }
}

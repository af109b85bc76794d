/*
 * Configures Medium quality by passing 1280x720 and 500000 to the parent constructor.
 */
package com.garlavo.divxmobile2016.settings;

public class TranscodePreferenceMedium extends TranscodePreference {
    public TranscodePreferenceMedium() {
        super(QualityLevel.Medium, "1280x720", 500000);
    }
}

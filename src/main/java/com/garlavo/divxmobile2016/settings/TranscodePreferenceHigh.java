/*
 * Configures High quality by passing 1920x1080 and 750000 to the parent constructor.
 */
package com.garlavo.divxmobile2016.settings;

public class TranscodePreferenceHigh extends TranscodePreference {
    public TranscodePreferenceHigh() {
        super(QualityLevel.High, "1920x1080", 750000);
    }
}

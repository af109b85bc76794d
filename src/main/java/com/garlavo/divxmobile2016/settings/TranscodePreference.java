/*
 * An immutable value pairing a transcoding quality level with a resolution string and a bitrate.
 * Width and height are parsed from the resolution each time they are asked for.
 */
package com.garlavo.divxmobile2016.settings;

public class TranscodePreference {
    private final QualityLevel mQualityLevel;
    private final String mResolution;
    private final int mBitrate;

    public enum QualityLevel { High, Medium, Low }

    public TranscodePreference(QualityLevel qualityLevel, String resolution, int bitrate) {
        mQualityLevel = qualityLevel;
        mResolution = resolution;
        mBitrate = bitrate;
    }

    public QualityLevel getQualityLevel() {
        return mQualityLevel;
    }

    public String getResolution() {
        return mResolution;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getWidth() {
        // The resolution must be written as "WIDTHxHEIGHT". For example, "1280x720" gives width
        // 1280 and height 720; any other form throws NumberFormatException or
        // ArrayIndexOutOfBoundsException.
        return Integer.valueOf(mResolution.split("x")[0]);
    }

    public int getHeight() {
        return Integer.valueOf(mResolution.split("x")[1]);
    }

    public boolean isHighQuality() {
        return mQualityLevel == QualityLevel.High;
    }

    public boolean isMediumQuality() {
        return mQualityLevel == QualityLevel.Medium;
    }

    public boolean isLowQuality() {
        return mQualityLevel == QualityLevel.Low;
    }

    @Override
    public String toString() {
        return "resolution: "+ getResolution() +", bitrate: "+ getBitrate();
    }
}

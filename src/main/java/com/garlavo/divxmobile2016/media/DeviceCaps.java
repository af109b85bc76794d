/*
 * Answers capability questions about a Connect SDK device by asking it for named capabilities such
 * as play, seek, position or volume. Every query returns false when the wrapped device is null, so
 * a wrapper built with no connection reports that nothing is supported.
 */
package com.garlavo.divxmobile2016.media;

import com.connectsdk.device.ConnectableDevice;

public class DeviceCaps {
    private final ConnectableDevice mDevice;

    public DeviceCaps(ConnectableDevice connectableDevice) {
        mDevice = connectableDevice;
    }

    /**
     * Play and seek decide whether CastFragment enables its play button and seek bar.
     */
    public boolean canPlay() {
        return (mDevice != null ?       mDevice.hasCapabilities("MediaControl.Play") : false);
    }

    public boolean canPause() {
        return (mDevice != null ? mDevice.hasCapabilities("MediaControl.Pause") : false);
    }

    public boolean canSeek() {
        return (mDevice != null ? mDevice.hasCapabilities("MediaControl.Seek") : false);
    }

    public boolean canSetVolume() {
        return (mDevice != null ? mDevice.hasCapabilities("VolumeControl.Set") : false);
    }

    public boolean canGetVolume() {
        return (mDevice == null ? false : mDevice.hasCapability("VolumeControl.Get"));
    }

    public boolean canSubscribeVolume() {
        return (mDevice == null ? false : mDevice.hasCapability("VolumeControl.Subscribe"));
    }

    public boolean canSubscribePlayState() {
        return (mDevice == null ? false : mDevice.hasCapability("MediaControl.PlayState.Subscribe"));
    }

    public boolean canGetDuration() {
        // Duration and position decide whether CastFragment shows the matching time labels or
        // collapses them.
        return (mDevice == null ? false : mDevice.hasCapability("MediaControl.Duration"));
    }

    public boolean canGetPosition() {
        return (mDevice == null ? false : mDevice.hasCapability("MediaControl.Position"));
    }

    public boolean canGetPlayState() {
        return (mDevice == null ? false : mDevice.hasCapability("MediaControl.PlayState"));
    }

}

package com.js.uremote.device;

/**
 * Support flags per feature; x32() reports meters supported and mixer controls unsupported.
 */
public record DeviceCapabilities(FeatureSupport mixerControls, FeatureSupport meters) {
    /** The uTrack-X32 is mixed on the X32 console, not on the recorder. */
    public static DeviceCapabilities x32() {
        return new DeviceCapabilities(FeatureSupport.UNSUPPORTED, FeatureSupport.SUPPORTED);
    }
}

/*
 * Identifies a device model and gives its display name and feature capabilities. It also converts
 * between models and the numeric brand and model IDs used by Copper LAN.
 */
package com.js.uremote.device;

public enum DeviceType {
    UNKNOWN("Unknown", FeatureSupport.UNKNOWN, FeatureSupport.UNKNOWN),
    UTRACK24("uTrack24", FeatureSupport.SUPPORTED, FeatureSupport.SUPPORTED),
    UTRACK_X32("uTrack-X32", DeviceCapabilities.x32());

    private final String displayName;
    private final DeviceCapabilities capabilities;

    /**
     * Convenience form that wraps mixer-control and meter support into a capabilities object.
     */
    DeviceType(String displayName, FeatureSupport mixerControls, FeatureSupport meters) {
        this(displayName, new DeviceCapabilities(mixerControls, meters));
    }

    DeviceType(String displayName, DeviceCapabilities capabilities) {
        this.displayName = displayName;
        this.capabilities = capabilities;
    }

    /**
     * Any brand other than 0x0e yields UNKNOWN whatever the model is. With brand 0x0e, model 0x01
     * gives UTRACK24, 0x04 gives UTRACK_X32, and any other model gives UNKNOWN.
     */
    public static DeviceType fromCopperLanIds(int brandId, int modelId) {
        if (brandId != 0x0e) {
            return UNKNOWN;
        }
        return switch (modelId) {
            case 0x01 -> UTRACK24;
            case 0x04 -> UTRACK_X32;
            default -> UNKNOWN;
        };
    }

    /**
     * Inverse of the model half of fromCopperLanIds. UNKNOWN maps to 0x00, which fromCopperLanIds
     * turns back into UNKNOWN.
     */
    public int copperLanModelId() {
        return switch (this) {
            case UTRACK24 -> 0x01;
            case UTRACK_X32 -> 0x04;
            default -> 0x00;
        };
    }

    public String getDisplayName() {
        return displayName;
    }

    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }
}

/*
 * Pairs a detected device type with the effective type, which is the override when one is given
 * and the detected type otherwise; capabilities follow the effective type.
 */
package com.js.uremote.device;

public record DeviceProfile(DeviceType detectedType, DeviceType effectiveType, boolean overridden) {
    public static DeviceProfile of(DeviceType detected, DeviceType overridden) {
        return new DeviceProfile(detected, overridden == null ? detected : overridden,
                overridden != null);
    }
    public DeviceCapabilities capabilities() { return effectiveType.getCapabilities(); }
}

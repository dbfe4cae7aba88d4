/*
 * Single callback that receives each new device settings snapshot.
 */
package com.js.uremote.device;

@FunctionalInterface
public interface DeviceSettingsListener {
    void settingsUpdated(DeviceSettings settings);
}

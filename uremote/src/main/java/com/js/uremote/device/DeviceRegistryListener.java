/*
 * Callbacks for device additions and updates; removal is optional and ignored by default.
 */
package com.js.uremote.device;

public interface DeviceRegistryListener {
    void deviceAdded(DeviceRecord device);

    void deviceUpdated(DeviceRecord device);

    default void deviceRemoved(DeviceRecord device) {
    }
}

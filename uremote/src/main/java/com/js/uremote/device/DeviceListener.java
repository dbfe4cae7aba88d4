/*
 * Receives a callback with the DeviceRecord when a device is added, updated or removed.
 */
package com.js.uremote.device;

public interface DeviceListener {
    void deviceAdded(DeviceRecord device);

    void deviceUpdated(DeviceRecord device);

    void deviceRemoved(DeviceRecord device);
}

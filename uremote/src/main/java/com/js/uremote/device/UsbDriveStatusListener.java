/*
 * Callback that is handed the device's USB drive presence status.
 */
package com.js.uremote.device;

@FunctionalInterface
public interface UsbDriveStatusListener {
    void usbDriveStatusChanged(UsbDriveStatus status);
}

/*
 * Callback that is handed the new format status of the device's USB drive.
 */
package com.js.uremote.device;

@FunctionalInterface
public interface UsbDriveFormatListener {
    void usbDriveFormatStatusChanged(UsbDriveFormatStatus status);
}

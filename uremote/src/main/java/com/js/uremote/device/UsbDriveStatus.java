/*
 * Presence states of the device's USB drive, including CHANGING and UNKNOWN.
 */
package com.js.uremote.device;

public enum UsbDriveStatus {
    UNKNOWN,
    CHANGING,
    NOT_PRESENT,
    PRESENT
}

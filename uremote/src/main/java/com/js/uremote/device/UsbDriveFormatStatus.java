/*
 * The states a USB drive format can be in, including UNKNOWN.
 */
package com.js.uremote.device;

public enum UsbDriveFormatStatus {
    UNKNOWN,
    IDLE,
    FORMATTING,
    FORMATTED,
    FAILED
}

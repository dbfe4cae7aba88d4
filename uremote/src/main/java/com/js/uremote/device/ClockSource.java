/*
 * Names the clock sources a device may use, plus an UNKNOWN value.
 */
package com.js.uremote.device;

public enum ClockSource {
    INTERNAL,
    WORD_CLOCK,
    PTP,
    UNKNOWN
}

/*
 * Callback that receives each MeterSnapshot of the device's meter values.
 */
package com.js.uremote.meter;

@FunctionalInterface
public interface MeterListener {
    void meterUpdated(MeterSnapshot snapshot);
}

/*
 * Callback that is handed the device's new transport state.
 */
package com.js.uremote.transport;

@FunctionalInterface
public interface TransportListener {
    void transportStateChanged(TransportState state);
}

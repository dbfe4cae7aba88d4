/*
 * Transport states; PLAYING and PAUSED both count as active playback.
 */
package com.js.uremote.transport;

public enum TransportState {
    UNKNOWN,
    STOPPED,
    PLAYING,
    PAUSED,
    RECORDING;

    public boolean isPlaybackActive() {
        return this == PLAYING || this == PAUSED;
    }
}

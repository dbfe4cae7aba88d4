package com.js.uremote.device;

public enum PlaybackMode {
    SINGLE,
    CONTINUOUS,
    SHUFFLE,
    /** uTrack Repeat One. */
    REPEAT_ONE,
    /** uTrack Repeat All. */
    REPEAT_ALL,
    UNKNOWN
}

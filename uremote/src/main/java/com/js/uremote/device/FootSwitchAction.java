/*
 * Actions assignable to the foot switch, plus an UNKNOWN value.
 */
package com.js.uremote.device;

public enum FootSwitchAction {
    PLAY,
    PLAY_PAUSE,
    PLAY_STOP,
    RECORD,
    UNKNOWN
}

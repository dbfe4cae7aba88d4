package com.js.uremote.device;

/** Replaces the reported sync status; AUTO passes the device's own status through. */
public enum SyncSimulation {
    AUTO;

    public SyncStatus apply(SyncStatus reported) {
        return reported;
    }
}

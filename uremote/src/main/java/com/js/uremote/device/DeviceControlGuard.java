package com.js.uremote.device;

import java.io.IOException;

/** Decides whether this application may control a uTrack now. */
@FunctionalInterface
public interface DeviceControlGuard {
    void requireControl() throws IOException;
}

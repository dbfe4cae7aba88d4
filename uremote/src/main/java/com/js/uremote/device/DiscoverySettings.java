package com.js.uremote.device;

public final class DiscoverySettings {
    /** How devices are discovered on the network. */
    public enum Mode {
        /** UDP discovery only. */
        UDP_ONLY,
        /** UDP discovery plus packet capture. */
        UDP_AND_CAPTURE
    }

    public static final Mode MODE = Mode.UDP_ONLY;

    /**
     * A compile-time constant, so classes that read it inline the value and must be recompiled
     * when it changes.
     */
    public static final boolean VERIFY_DEVICE_IDENTITY = false;

    /** Time after which a silent device is considered gone. */
    public static final long DEVICE_TIMEOUT_MILLIS = 20_000L;

    private DiscoverySettings() {
    }
}

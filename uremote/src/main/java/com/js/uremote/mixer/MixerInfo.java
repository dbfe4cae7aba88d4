package com.js.uremote.mixer;

import java.util.List;

/** The device's channel mixer; empty while unknown. */
public record MixerInfo(List<Channel> channels) {
    /** One channel: pan raw 0..127 (64 is centre), fader raw 0..1023. */
    public record Channel(int index, boolean muted, boolean solo, int panRaw, int faderRaw) { }

    public MixerInfo {
        channels = List.copyOf(channels);
    }

    public static MixerInfo unknown() {
        return new MixerInfo(List.of());
    }
}

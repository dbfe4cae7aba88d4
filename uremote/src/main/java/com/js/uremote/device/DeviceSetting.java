/*
 * Maps each configurable or actionable device setting to a fixed string key and can resolve a key
 * back to its constant.
 */
package com.js.uremote.device;

import java.util.Arrays;
import java.util.Optional;

public enum DeviceSetting {
    CLOCK_SOURCE("clockSource"),
    FOOT_SWITCH("footSwitch"),
    RECORDING_SAMPLE_RATE("recordingSampleRateHz"),
    RECORDING_BIT_DEPTH("recordingBitDepth"),
    RECORDING_TRACK_COUNT("recordingTrackCount"),
    PRE_RECORDING("preRecordingEnabled"),
    AUTO_PLAY("autoPlayEnabled"),
    OUTPUT_ATTENUATION("outputAttenuationDb"),
    MIDI_OFFSET("midiOffsetMillis"),
    PLAYBACK_MODE("playbackMode"),
    STEREO_OUTPUTS("stereoOutputs44_48kHz"),
    HIGH_RATE_STEREO_OUTPUTS("stereoOutputs88_96kHz"),
    POST_FADER_OUTPUTS("multitrackOutputsPostFader"),
    DATE_TIME("deviceDateTime"),
    DEVICE_NAME("deviceName"),
    IP_ADDRESS("ipAddress"),
    FIRMWARE_VERSION("firmwareVersion"),
    DHCP("dhcpEnabled"),
    STATIC_IP("staticIpAddress"),
    SUBNET_MASK("subnetMask"),
    FORMAT_USB("formatUsbDrive"),
    SAVE_SETTINGS("saveSettings"),
    LOAD_SETTINGS("loadSettings");

    private final String key;

    DeviceSetting(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Scans all constants with an exact, case-sensitive key comparison, so "ClockSource" does not
     * match "clockSource". An unknown key yields an empty Optional rather than an exception, and
     * so does null, because equals(null) is false.
     */
    public static Optional<DeviceSetting> fromKey(String key) {
        return Arrays.stream(values()).filter(setting -> setting.key.equals(key)).findFirst();
    }
}

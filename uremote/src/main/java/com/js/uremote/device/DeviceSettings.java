/*
 * Immutable snapshot of a device's settings in which any field may be null when the value is not
 * known. The compact constructor trims the four text fields and turns blank ones into null.
 * unknown() builds the all-null snapshot, and settingsSnapshotFirmwareError reports whether the
 * firmware version is too old for snapshots.
 */
package com.js.uremote.device;

import java.time.LocalDateTime;

public record DeviceSettings(
        String deviceName,
        String firmwareVersion,
        ClockSource clockSource,
        FootSwitchAction footSwitch,
        LocalDateTime deviceDateTime,
        Boolean dhcpEnabled,
        String staticIpAddress,
        String subnetMask,
        Integer recordingSampleRateHz,
        Integer recordingBitDepth,
        Integer recordingTrackCount,
        Boolean preRecordingEnabled,
        Boolean autoPlayEnabled,
        Integer outputAttenuationDb,
        Integer midiOffsetMillis,
        PlaybackMode playbackMode,
        StereoOutputPair stereoOutputs44_48kHz,
        StereoOutputPair stereoOutputs88_96kHz,
        Boolean multitrackOutputsPostFader
) {
    public DeviceSettings {
        deviceName = normalize(deviceName);
        firmwareVersion = normalize(firmwareVersion);
        staticIpAddress = normalize(staticIpAddress);
        subnetMask = normalize(subnetMask);
    }

    public static DeviceSettings unknown() {
        return new DeviceSettings(null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The four-digit pattern check guarantees that parseInt cannot throw. "3950" yields the
     * message, while "4012", "0000", "v3.9" and null all yield null, so an unreadable version is
     * never reported as too old.
     */
    public String settingsSnapshotFirmwareError() {
        if (firmwareVersion == null || !firmwareVersion.matches("[0-9]{4}")) {
            return null;
        }
        int version = Integer.parseInt(firmwareVersion);
        return version > 0 && version < 4000
                ? "Requires firmware 4000 or later."
                : null;
    }

    /**
     * "  " becomes null and " Stage A " becomes "Stage A".
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}

/*
 * Merges device-wide settings carried by one received frame into a new DeviceSettings value. apply
 * first looks for a four-digit firmware version at fixed catalog-response positions. It then scans
 * every offset for property records, extracts each text payload with decodeDeviceSettingValue, and
 * routes it by property group and channel to a DeviceSettingsCodec converter. Fields start from
 * current, so a frame overwrites only the settings it carries, and a later record overrides an
 * earlier one for the same field.
 */
package com.js.uremote;

import com.js.uremote.device.ClockSource;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Applies global system/configuration records from live mixer frames.
 */
public final class DeviceSettingsFrameDecoder {
    private DeviceSettingsFrameDecoder() {
    }

    /**
     * Four-byte markers compared byte for byte by matchesAt. The first opens each property record;
     * the other two locate firmware-version text in catalog responses.
     */
    private static final byte[] PROPERTY_RECORD_MAGIC = HexFormat.of().parseHex("c8370010");
    private static final byte[] CATALOG_VALUE_RESPONSE_MAGIC = HexFormat.of().parseHex("01230210");
    private static final byte[] CATALOG_TEXT_VALUE_MAGIC = HexFormat.of().parseHex("16010200");

    /**
     * A null frame or one shorter than 26 bytes returns current unchanged. current must be
     * non-null, because its accessors are read unconditionally.
     */
    public static DeviceSettings apply(byte[] frame, DeviceSettings current, String fallbackDeviceName) {
        if (frame == null || frame.length < 26) {
            return current;
        }
        boolean matched = false;
        // The fallback name reaches the result only when current has no name and some record in
        // this frame matched.
        String deviceName = current.deviceName() != null ? current.deviceName() : fallbackDeviceName;
        String firmwareVersion = current.firmwareVersion();
        ClockSource clockSource = current.clockSource();
        FootSwitchAction footSwitch = current.footSwitch();
        LocalDateTime deviceDateTime = current.deviceDateTime();
        Boolean dhcpEnabled = current.dhcpEnabled();
        String staticIpAddress = current.staticIpAddress();
        String subnetMask = current.subnetMask();
        Integer recordingSampleRateHz = current.recordingSampleRateHz();
        Integer recordingBitDepth = current.recordingBitDepth();
        Integer recordingTrackCount = current.recordingTrackCount();
        Boolean preRecordingEnabled = current.preRecordingEnabled();
        Boolean autoPlayEnabled = current.autoPlayEnabled();
        Integer outputAttenuationDb = current.outputAttenuationDb();
        Integer midiOffsetMillis = current.midiOffsetMillis();
        PlaybackMode playbackMode = current.playbackMode();
        StereoOutputPair stereoOutputs44_48kHz = current.stereoOutputs44_48kHz();
        StereoOutputPair stereoOutputs88_96kHz = current.stereoOutputs88_96kHz();
        Boolean multitrackOutputsPostFader = current.multitrackOutputsPostFader();

        Optional<String> catalogFirmwareVersion = decodeFirmwareVersion(frame);
        if (catalogFirmwareVersion.isPresent()) {
            firmwareVersion = catalogFirmwareVersion.get();
            matched = true;
        }

        // Every byte offset is tried, so records need no alignment. The bound keeps 22 bytes from
        // offset inside the frame, which covers the fixed header fields read below and in
        // decodeDeviceSettingValue.
        for (int offset = 0; offset <= frame.length - 22; offset++) {
            if (!matchesAt(frame, PROPERTY_RECORD_MAGIC, offset)) {
                continue;
            }
            int declaredLength = readUnsignedShortLE(frame, offset + 4);
            // The little-endian length at bytes 4-5 must be at least 22 and must fit after the
            // marker. For example, at offset 10 in a 60-byte frame the limit is 60 - 4 - 10 = 46.
            // A failing record is skipped, and scanning resumes at the next byte.
            if (declaredLength < 22 || declaredLength > frame.length - 4 - offset) {
                continue;
            }
            int channel = frame[offset + 14] & 0xFF;
            int propertyGroup = frame[offset + 15] & 0xFF;
            Optional<String> decodedValue = decodeDeviceSettingValue(frame, offset, declaredLength);

            if (decodedValue.isEmpty()) {
                continue;
            }
            // A blank payload becomes null, so a blank value on the address or mask channel clears
            // the stored string.
            String value = emptyToNull(decodedValue.get());

            // In each group the default branch's continue applies to the for loop, so an unlisted
            // channel leaves matched untouched.
            if (propertyGroup == 0xB0) {
                switch (channel) {
                    case 0 -> clockSource = DeviceSettingsCodec.decodeClockSource(value);
                    case 1 -> footSwitch = DeviceSettingsCodec.decodeFootSwitch(value);
                    case 2 -> deviceDateTime = DeviceSettingsCodec.decodeDeviceDateTime(value);
                    case 3 -> dhcpEnabled = DeviceSettingsCodec.decodeOnOff(value);
                    case 4 -> staticIpAddress = value;
                    case 5 -> subnetMask = value;
                    default -> {
                        continue;
                    }
                }
                matched = true;
                continue;
            }
            if (propertyGroup == 0xB1) {
                switch (channel) {
                    case 2 -> recordingSampleRateHz = DeviceSettingsCodec.decodeSampleRateHz(value);
                    case 3 -> recordingBitDepth = DeviceSettingsCodec.decodeInteger(value);
                    case 4 -> recordingTrackCount = DeviceSettingsCodec.decodeTrackCount(value);
                    case 5 -> preRecordingEnabled = DeviceSettingsCodec.decodeOnOff(value);
                    default -> {
                        continue;
                    }
                }
                matched = true;
                continue;
            }
            if (propertyGroup == 0xB2) {
                switch (channel) {
                    case 0 -> autoPlayEnabled = DeviceSettingsCodec.decodeOnOff(value);
                    case 1 -> outputAttenuationDb = DeviceSettingsCodec.decodeInteger(value);
                    case 2 -> midiOffsetMillis = DeviceSettingsCodec.decodeInteger(value);
                    case 3 -> playbackMode = DeviceSettingsCodec.decodePlaybackMode(value);
                    // Channel 4 sets stereoOutputs88_96kHz and channel 5 sets
                    // stereoOutputs44_48kHz; channel 6 is not handled.
                    case 4 -> stereoOutputs88_96kHz = DeviceSettingsCodec.decodeStereoOutputPair(value);
                    case 5 -> stereoOutputs44_48kHz = DeviceSettingsCodec.decodeStereoOutputPair(value);
                    case 7 -> multitrackOutputsPostFader = DeviceSettingsCodec.decodeOnOff(value);
                    default -> {
                        continue;
                    }
                }
                matched = true;
            }
        }

        // When nothing was recognised, the caller gets back the very same current instance rather
        // than a copy.
        if (!matched) {
            return current;
        }
        return new DeviceSettings(deviceName, firmwareVersion, clockSource, footSwitch, deviceDateTime, dhcpEnabled,
                staticIpAddress, subnetMask, recordingSampleRateHz, recordingBitDepth, recordingTrackCount,
                preRecordingEnabled, autoPlayEnabled, outputAttenuationDb, midiOffsetMillis, playbackMode,
                stereoOutputs44_48kHz, stereoOutputs88_96kHz, multitrackOutputsPostFader);
    }

    /**
     * Only frames of at least 74 bytes with the response marker at byte 44 qualify. From byte 60
     * on, the first text marker whose little-endian length is exactly 4 and whose payload is all
     * ASCII digits, such as 1234, wins.
     */
    private static Optional<String> decodeFirmwareVersion(byte[] frame) {
        if (frame == null || frame.length < 74 || !matchesAt(frame, CATALOG_VALUE_RESPONSE_MAGIC, 44)) {
            return Optional.empty();
        }
        for (int offset = 60; offset <= frame.length - CATALOG_TEXT_VALUE_MAGIC.length - 2; offset++) {
            if (!matchesAt(frame, CATALOG_TEXT_VALUE_MAGIC, offset)) {
                continue;
            }
            int textLength = readUnsignedShortLE(frame, offset + CATALOG_TEXT_VALUE_MAGIC.length);
            int textOffset = offset + CATALOG_TEXT_VALUE_MAGIC.length + 2;
            if (textLength != 4 || textOffset + textLength > frame.length) {
                continue;
            }
            String value = new String(frame, textOffset, textLength, StandardCharsets.US_ASCII);
            if (value.chars().allMatch(Character::isDigit)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * The type code at byte 8 and the length-prefix width at byte 12 must be one of the pairs
     * 0xC1/1, 0xC2/2 or 0xC3/4, and byte 13 must be zero. Each pair fixes where the two-byte value
     * length and the text begin. The caller must ensure 14 bytes exist from offset, which apply's
     * scan bound guarantees.
     */
    public static Optional<String> decodeDeviceSettingValue(byte[] frame, int offset, int recordLength) {
        int typeCode = frame[offset + 8] & 0xFF;
        int lengthPrefixWidth = frame[offset + 12] & 0xFF;
        if (frame[offset + 13] != 0) {
            return Optional.empty();
        }
        final int lengthOffset;
        final int valueOffset;
        if (typeCode == 0xC1 && lengthPrefixWidth == 1) {
            lengthOffset = 32; valueOffset = 34;
        } else if (typeCode == 0xC2 && lengthPrefixWidth == 2) {
            lengthOffset = 22; valueOffset = 24;
        } else if (typeCode == 0xC3 && lengthPrefixWidth == 4) {
            lengthOffset = 20; valueOffset = 22;
        } else {
            return Optional.empty();
        }
        if (recordLength < valueOffset || offset + lengthOffset + 2 > frame.length) {
            return Optional.empty();
        }
        int valueLength = readUnsignedShortLE(frame, offset + lengthOffset);
        // Example for 0xC2: a value length of 5 with recordLength 30 passes, since 5 <= 30 - 24.
        // The text is then bytes offset+24 to offset+28, decoded as UTF-8 and trimmed.
        if (valueLength > recordLength - valueOffset || offset + valueOffset + valueLength > frame.length) {
            return Optional.empty();
        }
        return Optional.of(new String(frame, offset + valueOffset, valueLength, StandardCharsets.UTF_8).trim());
    }

    private static boolean matchesAt(byte[] frame, byte[] magic, int offset) {
        if (offset < 0 || offset + magic.length > frame.length) {
            return false;
        }
        for (int index = 0; index < magic.length; index++) {
            if (frame[offset + index] != magic[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Low byte first: bytes 0x16, 0x00 give 22. Callers keep offset + 1 in range.
     */
    private static int readUnsignedShortLE(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) | ((frame[offset + 1] & 0xFF) << 8);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}

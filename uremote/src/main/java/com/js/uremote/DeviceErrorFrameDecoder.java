/*
 * Finds the last decodable error value in a frame by scanning from offset 44 for C8 37 00 10
 * records tagged 60 F0 at bytes 14-15 and handing each to DeviceSettingsFrameDecoder; returns
 * empty for null or no match.
 */
package com.js.uremote;

import java.util.Optional;

final class DeviceErrorFrameDecoder {
    private DeviceErrorFrameDecoder() {}

    static Optional<String> decode(byte[] frame) {
        if (frame == null) {
            return Optional.empty();
        }
        Optional<String> result = Optional.empty();
        for (int at = 44; at <= frame.length - 26; at++) {
            if ((frame[at] & 0xff) != 0xc8 || frame[at + 1] != 0x37
                    || frame[at + 2] != 0x00 || frame[at + 3] != 0x10) {
                continue;
            }
            int length = (frame[at + 4] & 0xff) | ((frame[at + 5] & 0xff) << 8);
            // The record length must be at least 22 and leave four bytes of frame after the
            // record.
            if (length < 22 || length > frame.length - 4 - at
                    || frame[at + 14] != 0x60 || (frame[at + 15] & 0xff) != 0xf0) {
                continue;
            }
            Optional<String> value = DeviceSettingsFrameDecoder
                    .decodeDeviceSettingValue(frame, at, length);
            if (value.isPresent()) {
                result = value;
            }
        }
        return result;
    }
}

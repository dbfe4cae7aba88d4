package com.js.uremote.device;

import com.js.uremote.DeviceSettingsFrameDecoder;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Latest MADI values decoded from device responses. */
public record ExpansionSettings(Map<Integer, String> values, Map<Integer, Integer> selectedIds) {
    /**
     * Stores immutable copies; Map.copyOf rejects null keys and values, so no null id is ever
     * kept.
     */
    public ExpansionSettings {
        values = Map.copyOf(values);
        selectedIds = Map.copyOf(selectedIds);
    }

    /**
     * Derives ids from the texts; unsupported properties and undecodable texts get no id.
     */
    public ExpansionSettings(Map<Integer, String> values) {
        this(values, decoded(values));
    }

    private static Map<Integer, Integer> decoded(Map<Integer, String> values) {
        var result = new TreeMap<Integer, Integer>();
        values.forEach((property, value) -> {
            if (!supported(property)) {
                return;
            }
            Integer id = MadiSettings.decodeText(property, value);
            if (id != null) {
                result.put(property, id);
            }
        });
        return result;
    }

    public static ExpansionSettings unknown() {
        return new ExpansionSettings(Map.of(), Map.of());
    }

    public boolean madiAvailable() {
        return values.keySet().stream().anyMatch(ExpansionSettings::supported);
    }

    public ExpansionSettings apply(byte[] response) {
        if (response == null) {
            return this;
        }
        var updated = new TreeMap<>(values);
        var updatedIds = new TreeMap<>(selectedIds);
        // Tries every byte offset, so a response may hold several frames at any position. A frame
        // needs 22 bytes for the fixed fields read below.
        for (int offset = 0; offset + 22 <= response.length; offset++) {
            if ((response[offset] & 0xff) != 0xc8
                    || response[offset + 1] != 0x37
                    || response[offset + 2] != 0x00
                    || response[offset + 3] != 0x10) {
                continue;
            }
            // Length and property are 16-bit little-endian, e.g. bytes 0x18 0x00 give length 24.
            int packetLength = (response[offset + 4] & 0xff) | ((response[offset + 5] & 0xff) << 8);
            int property = (response[offset + 14] & 0xff) | ((response[offset + 15] & 0xff) << 8);
            // Skips frames too short for the fixed fields or running past the buffer end.
            if (packetLength < 22 || packetLength > response.length - offset || !supported(property)) {
                continue;
            }
            Optional<String> decoded = DeviceSettingsFrameDecoder.decodeDeviceSettingValue(response, offset, packetLength);
            if (decoded.isPresent()) {
                updated.put(property, decoded.get());
                Integer id = null;
                // In this frame form with at least 24 bytes, the id comes from bytes 20–21.
                // Otherwise it is parsed from the decoded text.
                if ((response[offset + 8] & 0xff) == 0xc2
                        && response[offset + 12] == 0x02
                        && packetLength >= 24) {
                    int selected = (response[offset + 20] & 0xff)
                            | ((response[offset + 21] & 0xff) << 8);
                    // 0xffff means no selection
                    if (selected != 0xffff) {
                        id = selected;
                    }
                } else {
                    id = MadiSettings.decodeText(property, decoded.get());
                }
                // An undecodable value drops the older id so it cannot go stale.
                if (id == null) {
                    updatedIds.remove(property);
                } else {
                    updatedIds.put(property, id);
                }
            }
        }
        // Returns this same instance when nothing changed, so callers can detect updates by
        // identity.
        return !updated.equals(values) || !updatedIds.equals(selectedIds)
                ? new ExpansionSettings(updated, updatedIds) : this;
    }

    public static boolean supported(int property) {
        return MadiSettings.supported(property);
    }
}

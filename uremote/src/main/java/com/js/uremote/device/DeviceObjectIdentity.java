package com.js.uremote.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;

/**
 * A CopperLan object as an object reply describes it. The reply is a catalog response
 * ({@code 44 23}, {@code 01 23 02 10} at 44) with request id at 50, brand at 52, model at 54,
 * request token at 56, object token at 60, MAC at 64 and a u16-prefixed UTF-8 name at 70.
 */
public record DeviceObjectIdentity(int brandId, int modelId, byte[] objectToken, String macAddress, String name) {
    public boolean matchesMac(String mac) {
        return mac != null && mac.trim().equalsIgnoreCase(macAddress);
    }

    public static Optional<DeviceObjectIdentity> findResponse(byte[] frame, int request) {
        if (frame.length < 76 || frame[6] != 0x44 || frame[7] != 0x23
                || !Arrays.equals(frame, 44, 48, new byte[] {1, 0x23, 2, 0x10}, 0, 4)
                || u16(frame, 50) != request) return Optional.empty();
        int end = 44 + u16(frame, 48);
        int nameLength = u16(frame, 70);
        if (end > frame.length - 4 || 72 + nameLength > end) return Optional.empty();
        return Optional.of(new DeviceObjectIdentity(u16(frame, 52), u16(frame, 54),
                Arrays.copyOfRange(frame, 60, 64), HexFormat.ofDelimiter(":").withUpperCase().formatHex(frame, 64, 70),
                new String(frame, 72, nameLength, StandardCharsets.UTF_8)));
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
    }
}

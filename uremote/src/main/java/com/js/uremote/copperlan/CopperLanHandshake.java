package com.js.uremote.copperlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.CRC32;

/**
 * CopperLan framing as the uTrack speaks it (stubs/UTrackStandIn.java states the choices):
 * {@code EF 51}, u16 length − 8 with the flags in the high 4 bits, {@code 00 01}, the message
 * type, request id at 38, record count at 40, body at 44 and a CRC-32 trailer.
 */
public final class CopperLanHandshake {
    public static final int HEADER_LENGTH = 44;
    /**
     * The length field has 12 bits, so frames reach 0xfff + 8 = 4103 bytes.
     */
    public static final int MAX_FRAME_LENGTH = 0xfff + 8;
    private static final int APP_FLAGS = 0xb000;

    private CopperLanHandshake() { }

    /** Builds an app frame of the given message type (such as "4037") and completes it. */
    public static byte[] frame(String type, int requestId, int records, byte[] body) {
        byte[] frame = new byte[HEADER_LENGTH + body.length + 4];
        if (frame.length > MAX_FRAME_LENGTH) throw new IllegalArgumentException("frame too long");
        frame[0] = (byte) 0xef;
        frame[1] = 0x51;
        // Little-endian, with the flags in the high nibble of byte 3: a 10-byte body gives 58
        // bytes, field 0xb032, bytes 32 B0.
        writeWord(frame, 2, APP_FLAGS | (frame.length - 8));
        frame[5] = 1;
        // Throws unless the type parses to at least two bytes; further bytes are dropped.
        System.arraycopy(HexFormat.of().parseHex(type), 0, frame, 6, 2);
        writeWord(frame, 38, requestId);
        writeWord(frame, 40, records);
        System.arraycopy(body, 0, frame, HEADER_LENGTH, body.length);
        // Runs last, since the CRC covers every byte before the trailer.
        checksum(frame);
        return frame;
    }

    /** Frame length declared by a header whose first four bytes are given, or -1 without the magic. */
    public static int declaredLength(byte[] data, int offset) {
        if (offset + 4 > data.length || (data[offset] & 0xff) != 0xef || data[offset + 1] != 0x51) return -1;
        return ((data[offset + 2] & 0xff) | ((data[offset + 3] & 0x0f) << 8)) + 8;
    }

    /** Writes the trailer of a frame whose other bytes are complete. */
    public static void checksum(byte[] frame) {
        long crc = crc(frame);
        for (int i = 0; i < 4; i++) frame[frame.length - 4 + i] = (byte) (crc >>> (8 * i));
    }

    /** Each frame in the bytes whose length and trailer are valid. */
    public static List<byte[]> validFrames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        if (data == null) return frames;
        for (int at = 0; at < data.length; at++) {
            int length = declaredLength(data, at);
            // Too short for header and trailer, or running past the data: try the next byte.
            if (length < HEADER_LENGTH + 4 || at + length > data.length) continue;
            byte[] frame = Arrays.copyOfRange(data, at, at + length);
            long crc = crc(frame);
            boolean valid = true;
            for (int i = 0; i < 4; i++) valid &= frame[length - 4 + i] == (byte) (crc >>> (8 * i));
            if (valid) {
                frames.add(frame);
                // Resume after this frame; a failed CRC advances only one byte.
                at += length - 1;
            }
        }
        return frames;
    }

    private static long crc(byte[] frame) {
        CRC32 crc = new CRC32();
        crc.update(frame, 0, frame.length - 4);
        return crc.getValue();
    }

    private static void writeWord(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }
}

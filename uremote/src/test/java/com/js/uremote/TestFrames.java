/*
 * Builds the byte frames and property records that the tests feed to decoders and diagnostics,
 * writing every 16-bit field little-endian through word. frame puts the records after a 44-byte
 * header and before a 4-byte trailer; text, selection and meter fill a shared record header
 * through record and append their own values. await polls a condition every 50 ms for up to 40
 * seconds.
 */
package com.js.uremote;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builds frames and records as PROTOCOL.md lays them out, and waits for conditions. */
public final class TestFrames {
    private TestFrames() { }

    /** A frame: EF 51, length, 00 01, type, zeros to 40, record count, body at 44, 4-byte trailer. */
    public static byte[] frame(String type, int records, byte[]... body) {
        byte[] content = concat(body);
        byte[] frame = new byte[44 + content.length + 4];
        frame[0] = (byte) 0xef;
        frame[1] = 0x51;
        // The length field is the frame size minus 8, with 0x2000 set; one 36-byte meter record
        // gives 84 bytes and a word of 0x204c.
        word(frame, 2, 0x2000 | (frame.length - 8));
        frame[5] = 1;
        // A type such as "4437" becomes bytes 44 and 37 at offsets 6 and 7.
        System.arraycopy(HexFormat.of().parseHex(type), 0, frame, 6, 2);
        word(frame, 40, records);
        System.arraycopy(content, 0, frame, 44, content.length);
        return frame;
    }

    /** A text property record (C3, width 4). */
    public static byte[] text(int property, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] record = record(22 + bytes.length, 0xc3, 4, property);
        // The text length goes at 20, with the UTF-8 bytes from 22.
        word(record, 20, bytes.length);
        System.arraycopy(bytes, 0, record, 22, bytes.length);
        return record;
    }

    /** A selection record (C2, width 2): selected id and its text. */
    public static byte[] selection(int property, int id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] record = record(24 + bytes.length, 0xc2, 2, property);
        // Only selection records set byte 10, to 4.
        record[10] = 4;
        word(record, 20, id);
        word(record, 22, bytes.length);
        System.arraycopy(bytes, 0, record, 24, bytes.length);
        return record;
    }

    /** A 36-byte meter record (C1, group E0) of one channel. */
    public static byte[] meter(int channel, int raw) {
        byte[] record = record(36, 0xc1, 1, 0xe000 | channel);
        // The meter value is the word 2 at 32 followed by the raw level at 34.
        word(record, 32, 2);
        word(record, 34, raw);
        return record;
    }

    private static byte[] record(int length, int type, int width, int property) {
        byte[] record = new byte[length];
        // Every record starts with c8 37 00 10, then has its own length at 4, type at 8, width at
        // 12 and property at 14.
        System.arraycopy(HexFormat.of().parseHex("c8370010"), 0, record, 0, 4);
        word(record, 4, length);
        record[8] = (byte) type;
        record[12] = (byte) width;
        word(record, 14, property);
        return record;
    }

    public static byte[] hex(String hex) {
        // Spaces in the string are dropped, so groups can be written apart.
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    public static void word(byte[] data, int at, int value) {
        // Writes the low byte first and keeps only the lower 16 bits, so 0x12345 is stored as 45
        // 23.
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >>> 8);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            // The condition is tested before each sleep, and the assertion fails only when the
            // deadline has passed and the condition is still false.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }
}

/*
 * Turns one complete catalog-response frame into a page of device indices paired with UTF-8 texts.
 * decode first checks the fixed header bytes. It then searches for a six-byte marker starting at
 * offset 60 and reads little-endian fields after it: the page offset, the item count, that many
 * indices, a repeated count, and the length-prefixed texts. Frames that are not catalog responses,
 * or have no marker, yield an empty page. A malformed block throws IllegalArgumentException. Every
 * bound check leaves out the frame's last 4 bytes.
 */
package com.js.uremote.playlist;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Decodes complete paged playlist-browser response frames into their item page. */
public final class PlaylistPageDecoder {
    /**
     * This caps the count before any list is allocated from it.
     */
    private static final int MAX_BROWSER_ITEMS = 4_096;

    private PlaylistPageDecoder() { }

    /**
     * One browser page. {@code indices[i]} identifies {@code values[i]} on the
     * device.
     */
    public record Page(List<Integer> indices, List<String> values) {
        /**
         * The copies make the page immutable and reject null elements.
         */
        public Page {
            indices = List.copyOf(indices);
            values = List.copyOf(values);
            if (indices.size() != values.size()) {
                throw new IllegalArgumentException("playlist index/value count mismatch");
            }
        }

        static Page empty() { return new Page(List.of(), List.of()); }
    }

    /**
     * Extracts one response page from a complete frame. Frames that are not
     * catalog responses or lack the item block yield an empty page.
     */
    public static Page decode(byte[] frame, int expectedPageOffset) {
        if (!isCatalogResponse(frame) || frame.length < 70) return Page.empty();
        byte[] marker = HexFormat.of().parseHex("220006c01a00");
        int blockOffset = indexOf(frame, marker, 60, frame.length - 4);
        // The 12 bytes cover the marker, the page offset, the count and the next two-byte field.
        if (blockOffset < 0 || blockOffset + 12 > frame.length - 4) return Page.empty();

        int pageOffset = readUnsignedShortLE(frame, blockOffset + 6);
        // A page other than the one requested throws instead of returning empty.
        if (pageOffset != expectedPageOffset) {
            throw new IllegalArgumentException("unexpected playlist page offset: " + pageOffset);
        }
        int count = readUnsignedShortLE(frame, blockOffset + 8);
        if (count > MAX_BROWSER_ITEMS) throw new IllegalArgumentException("playlist page contains too many songs");
        int offset = blockOffset + 10;
        // The index list and the following two-byte value count must fit. For example, count 3 at
        // offset 100 needs 108 ≤ length-4.
        if (offset + count * 2 + 2 > frame.length - 4) {
            throw new IllegalArgumentException("truncated playlist index list");
        }
        List<Integer> indices = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            indices.add(readUnsignedShortLE(frame, offset));
            offset += 2;
        }

        int valueCount = readUnsignedShortLE(frame, offset);
        offset += 2;
        if (valueCount != count) {
            throw new IllegalArgumentException("playlist value count mismatch");
        }
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            if (offset + 2 > frame.length - 4) throw new IllegalArgumentException("truncated playlist text length");
            int length = readUnsignedShortLE(frame, offset);
            offset += 2;
            if (offset + length > frame.length - 4) {
                throw new IllegalArgumentException("truncated playlist text");
            }
            // length counts bytes, not characters. With lengths 3 and then 4, offset advances
            // 2+3+1 for the pad, then 2+4.
            values.add(new String(frame, offset, length, StandardCharsets.UTF_8));
            offset += length;
            // Odd-length texts are padded to an even boundary, except the last one.
            if ((length & 1) != 0 && index + 1 < count) offset++;
        }
        return new Page(indices, values);
    }

    /**
     * An out-of-range offset returns false instead of throwing.
     */
    private static boolean matchesAt(byte[] data, byte[] expected, int offset) {
        if (offset < 0 || offset + expected.length > data.length) return false;
        for (int index = 0; index < expected.length; index++) {
            if (data[offset + index] != expected[index]) return false;
        }
        return true;
    }

    /**
     * Returns the first offset where the whole marker lies inside [start, end) after clamping to
     * the array, or -1 if there is none.
     */
    private static int indexOf(byte[] data, byte[] expected, int startOffset, int endOffset) {
        if (data == null || expected == null || expected.length == 0) return -1;
        int start = Math.max(0, startOffset);
        int end = Math.min(data.length, endOffset);
        for (int offset = start; offset + expected.length <= end; offset++) {
            if (matchesAt(data, expected, offset)) return offset;
        }
        return -1;
    }

    private static int readUnsignedShortLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Bytes 0, 1 and 4 to 7 must match, while bytes 2 and 3 are not checked.
     */
    private static boolean isCatalogResponse(byte[] frame) {
        return frame != null && frame.length >= 8
                && frame[0] == (byte) 0xEF && frame[1] == 0x51
                && frame[4] == 0x00 && frame[5] == 0x01
                && frame[6] == 0x44 && frame[7] == 0x23;
    }
}

/*
 * Reads loop settings from a raw control frame and returns them as a new LoopInfo. Any field the
 * frame does not set keeps its value from `current`. A frame that fails the length or header check
 * returns `current` itself. `current` must be non-null whenever the header check passes.
 */
package com.js.uremote.playback;

import java.nio.charset.StandardCharsets;

/** Extracts loop metadata from raw control frames. */
public final class LoopFrameDecoder {
    private LoopFrameDecoder() { }

    public static LoopInfo decode(byte[] frame, LoopInfo current) {
        if (frame == null || frame.length < 8
                || (frame[0] & 0xFF) != 0xEF || frame[1] != 0x51) return current;
        int start = current.startSeconds();
        int end = current.endSeconds();
        Boolean inLoop = current.playbackInLoop();
        // The scan moves one byte at a time from offset 44 and keeps the last 4 bytes out of
        // range. With a 70-byte frame, only at=44 is tried, since 44+22=66. If the same id appears
        // more than once, the later entry overwrites the earlier one.
        for (int at = 44; at + 22 <= frame.length - 4; at++) {
            if ((frame[at] & 0xFF) != 0xC8 || frame[at + 1] != 0x37
                    || frame[at + 2] != 0x00 || frame[at + 3] != 0x10
                    || (frame[at + 8] & 0xFF) != 0xC3 || frame[at + 12] != 0x04
                    || frame[at + 13] != 0x00) continue;
            int entryLength = u16(frame, at + 4);
            int valueLength = u16(frame, at + 20);
            // The entry must cover its 22-byte header plus the value, and it must end before the
            // last 4 bytes.
            if (entryLength < 22 || valueLength > entryLength - 22
                    || at + entryLength > frame.length - 4) continue;
            int id = u16(frame, at + 14);
            if (id != 0xF008 && id != 0xF009 && id != 0xD002
                    && id != 0xD003 && id != 0xF013) continue;
            String text = new String(frame, at + 22, valueLength,
                    StandardCharsets.UTF_8).trim();
            // A 10-digit value such as 9999999999 passes this check but makes parseInt throw. The
            // entry is then skipped.
            if (!text.matches("[0-9]{1,10}")) continue;
            try {
                int value = Integer.parseInt(text);
                switch (id) {
                    case 0xF008, 0xD002 -> start = value;
                    case 0xF009, 0xD003 -> end = value;
                    // Values above 1 leave inLoop unchanged.
                    case 0xF013 -> { if (value <= 1) inLoop = value == 1; }
                    default -> { }
                }
            } catch (NumberFormatException ignored) { }
        }
        return new LoopInfo(start, end, inLoop);
    }

    private static int u16(byte[] b, int at) {
        // Little-endian: the bytes 0x10, 0x00 give 16.
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }
}

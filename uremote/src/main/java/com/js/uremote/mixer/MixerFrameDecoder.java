/*
 * Scans a frame for mixer property records and returns a new MixerInfo holding the changed fields.
 * When the frame is null or holds no usable record, it returns the current object itself. Channels
 * are copied from current only when the first record is accepted, and the list is padded to 24. An
 * unknown, empty mixer is therefore filled in with defaults: unmuted, no solo, pan 64 and fader 0.
 */
package com.js.uremote.mixer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the device's mixer records to a mixer state. Each is a property record
 * ({@code C8 37 00 10}, text value) whose id is group A0 mute, A1 solo, A2 pan raw or
 * A3 fader raw, and channel 0..23.
 */
public final class MixerFrameDecoder {
    public static final int CHANNELS = 24;

    private MixerFrameDecoder() { }

    public static MixerInfo apply(byte[] frame, MixerInfo current) {
        if (frame == null) return current;
        List<MixerInfo.Channel> channels = null;
        // The scan starts at offset 44 and leaves the frame's last 4 bytes out; every record is at
        // least 22 bytes long.
        for (int at = 44; at + 22 <= frame.length - 4; at++) {
            if ((frame[at] & 0xff) != 0xc8 || frame[at + 1] != 0x37 || frame[at + 2] != 0
                    || frame[at + 3] != 0x10) continue;
            int length = u16(frame, at + 4);
            int group = frame[at + 15] & 0xff;
            int channel = frame[at + 14] & 0xff;
            if (length < 22 || at + length > frame.length - 4 || group < 0xa0 || group > 0xa3
                    || channel >= CHANNELS || (frame[at + 8] & 0xff) != 0xc3) continue;
            // The value's text length is a u16 at offset 20 and must fit inside the record, after
            // its 22-byte header.
            int valueLength = u16(frame, at + 20);
            if (valueLength > length - 22) continue;
            int value;
            try {
                // The value is decimal text: for example, the bytes '1','0','2','3' give a fader
                // raw of 1023. Text that is not a number makes the whole record be skipped.
                value = Integer.parseInt(new String(frame, at + 22, valueLength, StandardCharsets.UTF_8).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // The copy is made lazily, so a frame without mixer records allocates nothing.
            if (channels == null) channels = channels(current);
            MixerInfo.Channel c = channels.get(channel);
            channels.set(channel, switch (group) {
                case 0xa0 -> new MixerInfo.Channel(channel, value != 0, c.solo(), c.panRaw(), c.faderRaw());
                case 0xa1 -> new MixerInfo.Channel(channel, c.muted(), value != 0, c.panRaw(), c.faderRaw());
                case 0xa2 -> new MixerInfo.Channel(channel, c.muted(), c.solo(), value, c.faderRaw());
                default -> new MixerInfo.Channel(channel, c.muted(), c.solo(), c.panRaw(), value);
            });
            // Jumps to the end of the record, and the loop's own ++ adds the last step: a 30-byte
            // record at offset 44 resumes the scan at 74.
            at += length - 1;
        }
        return channels == null ? current : new MixerInfo(channels);
    }

    private static List<MixerInfo.Channel> channels(MixerInfo current) {
        List<MixerInfo.Channel> channels = new ArrayList<>(current.channels());
        for (int i = channels.size(); i < CHANNELS; i++) channels.add(new MixerInfo.Channel(i, false, false, 64, 0));
        return channels;
    }

    private static int u16(byte[] frame, int at) {
        return (frame[at] & 0xff) | ((frame[at + 1] & 0xff) << 8);
    }
}

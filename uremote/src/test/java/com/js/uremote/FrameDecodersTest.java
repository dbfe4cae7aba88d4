/*
 * Checks the decoders that turn 4437 property frames and 4423 catalog responses into device
 * settings, loop info, error text and playlist pages, and checks the codec that writes settings
 * values. Frames are built with TestFrames so that each record's property id and text sit where
 * the decoders read them. The settings frame is built from the codec's own encoders, so a decode
 * that matches the input shows that the two agree. Other cases check that values the device cannot
 * take make the codec throw IllegalArgumentException and that properties the decoders do not map
 * leave the state as it was.
 */
package com.js.uremote;

import com.js.uremote.device.ClockSource;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;
import com.js.uremote.playback.LoopFrameDecoder;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playlist.PlaylistPageDecoder;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import static com.js.uremote.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

class FrameDecodersTest {
    @Test
    void settingsDecodeFromTheTextsTheCodecWrites() {
        LocalDateTime time = LocalDateTime.of(2026, 3, 4, 5, 6, 7);
        // The record count of 12 matches the twelve records passed in.
        byte[] frame = frame("4437", 12,
                selection(0xb000, 1, DeviceSettingsCodec.encodeClockSource(ClockSource.WORD_CLOCK)),
                text(0xb001, DeviceSettingsCodec.encodeFootSwitch(FootSwitchAction.PLAY_STOP)),
                text(0xb002, DeviceSettingsCodec.encodeDeviceDateTime(time)),
                text(0xb003, DeviceSettingsCodec.encodeOnOff(true)),
                text(0xb102, DeviceSettingsCodec.encodeSampleRateHz(44100)),
                text(0xb103, DeviceSettingsCodec.encodeBitDepth(16)),
                text(0xb104, "Stereo"),
                text(0xb201, DeviceSettingsCodec.encodeOutputAttenuationDb(-6)),
                text(0xb202, DeviceSettingsCodec.encodeMidiOffsetMillis(-20)),
                text(0xb203, DeviceSettingsCodec.encodePlaybackMode(PlaybackMode.REPEAT_ONE)),
                text(0xb204, "3-4"), text(0xb205, "5-6"));
        // The device name comes from the third argument, not from the frame.
        DeviceSettings settings = DeviceSettingsFrameDecoder.apply(frame, DeviceSettings.unknown(), "Stage");
        assertEquals("Stage", settings.deviceName());
        assertEquals(ClockSource.WORD_CLOCK, settings.clockSource());
        assertEquals(FootSwitchAction.PLAY_STOP, settings.footSwitch());
        assertEquals(time, settings.deviceDateTime());
        assertEquals(true, settings.dhcpEnabled());
        assertEquals(44100, settings.recordingSampleRateHz());
        assertEquals(16, settings.recordingBitDepth());
        // The text "Stereo" at b104 is expected to decode to a count of two tracks.
        assertEquals(2, settings.recordingTrackCount());
        assertEquals(-6, settings.outputAttenuationDb());
        assertEquals(-20, settings.midiOffsetMillis());
        assertEquals(PlaybackMode.REPEAT_ONE, settings.playbackMode());
        assertEquals(new StereoOutputPair(3, 4), settings.stereoOutputs88_96kHz());
        assertEquals(new StereoOutputPair(5, 6), settings.stereoOutputs44_48kHz());
        // A frame holding only a property the decoder does not map returns the same instance, so a
        // caller can compare identity to see whether anything changed.
        DeviceSettings same = DeviceSettingsFrameDecoder.apply(frame("4437", 1, text(0xb206, "x")), settings, "Other");
        assertSame(settings, same);
    }

    @Test
    void firmwareVersionFromCatalogTextAndItsCheck() {
        // The 4423 block carries the four-character firmware text "3990" after its header.
        byte[] body = concat(hex("01230210 1a00 0000"), new byte[8], hex("16010200 0400"), "3990".getBytes());
        DeviceSettings settings = DeviceSettingsFrameDecoder.apply(frame("4423", 1, body), DeviceSettings.unknown(), null);
        assertEquals("3990", settings.firmwareVersion());
        // A version below 4000 produces the settings snapshot error text.
        assertEquals("Requires firmware 4000 or later.", settings.settingsSnapshotFirmwareError());
    }

    @Test
    void codecRefusesValuesTheDeviceCannotTake() {
        assertThrows(IllegalArgumentException.class, () -> DeviceSettingsCodec.encodeSampleRateValue(22050));
        assertThrows(IllegalArgumentException.class, () -> DeviceSettingsCodec.encodeTrackCountValue(6));
        assertThrows(IllegalArgumentException.class, () -> DeviceSettingsCodec.encodeSubnetMask("255.0.255.0"));
        assertThrows(IllegalArgumentException.class, () -> DeviceSettingsCodec.encodeIpv4Address("127.0.0.01"));
        assertThrows(IllegalArgumentException.class,
                () -> DeviceSettingsCodec.encodeStereoOutputPairValue(new StereoOutputPair(2, 3)));
        assertThrows(IllegalArgumentException.class, () -> DeviceSettingsCodec.encodeClockSource(ClockSource.UNKNOWN));
        // These two inputs encode to 0xffff instead of throwing: attenuation 0 and MIDI offset
        // 1000.
        assertEquals(0xffff, DeviceSettingsCodec.encodeOutputAttenuationValue(0));
        assertEquals(0xffff, DeviceSettingsCodec.encodeMidiOffsetValue(1000));
    }

    @Test
    void loopRecordsTakeDigitsOnly() {
        LoopInfo loop = LoopFrameDecoder.decode(frame("4437", 3, text(0xf008, "12"), text(0xf009, "30"),
                text(0xf013, "1")), LoopInfo.unknown());
        assertEquals(new LoopInfo(12, 30, true), loop);
        assertTrue(loop.enabled());
        // A later frame updates the first field from d002 "5", while "abc" at d003 is not digits,
        // so the 30 from the previous state is kept.
        assertEquals(new LoopInfo(5, 30, true), LoopFrameDecoder.decode(frame("4437", 2, text(0xd002, "5"),
                text(0xd003, "abc")), loop));
    }

    @Test
    void deviceErrorTextFromItsRecord() {
        assertEquals(Optional.of("Clock source not available"),
                DeviceErrorFrameDecoder.decode(frame("4437", 1, text(0xf060, "Clock source not available"))));
        // A text record under any other property gives an empty result.
        assertEquals(Optional.empty(), DeviceErrorFrameDecoder.decode(frame("4437", 1, text(0xf061, "other"))));
    }

    /**
     * Builds a playlist page: a block header with the offset at 6 and the count at 8, then count
     * index words starting at 10 and the value count, then each value as a length word and its
     * bytes. An odd-length value is padded to even length except when it is the last. For page(16,
     * 2, 2, "Odd", "Even") the indices are 10 and 11, "Odd" takes 2+3+1 bytes and "Even" takes
     * 2+4.
     */
    static byte[] page(int offset, int count, int valueCount, String... values) {
        byte[] indices = new byte[count * 2 + 2];
        for (int i = 0; i < count; i++) word(indices, i * 2, 10 + i);
        word(indices, count * 2, valueCount);
        byte[] block = concat(hex("220006c01a00"), new byte[4], indices);
        word(block, 6, offset);
        word(block, 8, count);
        for (int i = 0; i < values.length; i++) {
            byte[] value = values[i].getBytes();
            byte[] entry = new byte[2 + value.length + (value.length % 2 == 1 && i + 1 < values.length ? 1 : 0)];
            word(entry, 0, value.length);
            System.arraycopy(value, 0, entry, 2, value.length);
            block = concat(block, entry);
        }
        return frame("4423", 1, concat(hex("01230210 0000 0100"), new byte[8], block));
    }

    @Test
    void playlistPagesDecodeAndRejectWhatDoesNotFit() {
        PlaylistPageDecoder.Page page = PlaylistPageDecoder.decode(page(16, 2, 2, "Odd", "Even"), 16);
        assertEquals(List.of(10, 11), page.indices());
        assertEquals(List.of("Odd", "Even"), page.values());
        // The page sits at offset 16 but offset 0 is expected, so a page meant for another
        // position is refused.
        assertThrows(IllegalArgumentException.class, () -> PlaylistPageDecoder.decode(page(16, 2, 2, "a", "b"), 0));
        // A value count of 1 disagrees with the two index entries.
        assertThrows(IllegalArgumentException.class, () -> PlaylistPageDecoder.decode(page(0, 2, 1, "a", "b"), 0));
        // Only one value follows where two are declared.
        assertThrows(IllegalArgumentException.class, () -> PlaylistPageDecoder.decode(page(0, 2, 2, "a"), 0));
        // A 4437 frame is not a page response and decodes to an empty page rather than an error.
        assertTrue(PlaylistPageDecoder.decode(frame("4437", 1, text(0xf001, "x")), 0).values().isEmpty());
    }
}

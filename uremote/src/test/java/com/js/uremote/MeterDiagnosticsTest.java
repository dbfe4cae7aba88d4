/*
 * Tests MeterDiagnostics' capture counters using synthetic meter frames and a clock read from an
 * AtomicLong, so elapsed time is set by hand. Calls to read, frame, discarded and published are
 * made in the order a connection would make them. The report map is then checked for counts,
 * rejection reasons and per-channel figures.
 */
package com.js.uremote;

import com.js.uremote.meter.MeterSnapshot;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static com.js.uremote.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

class MeterDiagnosticsTest {
    static byte[] meterFrame(int count, int... channels) {
        byte[][] records = new byte[channels.length][];
        // Each channel gets a raw value of 100 plus its position, so the records differ.
        for (int i = 0; i < channels.length; i++) records[i] = meter(channels[i], 100 + i);
        return frame("4437", count, records);
    }

    @Test
    void countsACaptureAndNamesWhyFramesWereRejected() {
        AtomicLong clock = new AtomicLong(1_000);
        MeterDiagnostics diagnostics = new MeterDiagnostics(clock::get);
        // Before start, read returns -1 and nothing is counted.
        assertEquals(-1, diagnostics.read(10), "nothing is counted before a capture starts");
        diagnostics.start();
        int[] all = new int[26];
        for (int i = 0; i < 26; i++) all[i] = i;
        byte[] full = meterFrame(26, all);
        // 26 records of 36 bytes plus the 44-byte header and 4-byte trailer: 936 + 48 = 984.
        assertEquals(984, full.length);
        MeterSnapshot snapshot = new MeterSnapshot(new int[26], new long[26], 26);
        diagnostics.read(984);
        diagnostics.frame(full, true, snapshot);
        // A declared count of 25 over 26 records is rejected as record_count_not_26.
        diagnostics.frame(meterFrame(25, all), true, null);
        all[1] = 0;
        // Channel 1 is replaced by 0, so two records carry channel 0 and the frame is rejected as
        // duplicate_channel.
        diagnostics.frame(meterFrame(26, all), true, null);
        diagnostics.frame(meterFrame(3, 0, 1, 2), false, new MeterSnapshot(new int[26], new long[26], 3));
        // Seven discarded bytes with the flag set show up as framingDiscardedBytes 7 and one
        // framingInvalidLengths.
        diagnostics.discarded(7, true);
        long[] revisions = new long[26];
        revisions[4] = 1;
        int[] values = new int[26];
        values[4] = 500;
        diagnostics.published(new MeterSnapshot(values, revisions, 1));
        // The second publish repeats the same revision for channel index 4, so only one update is
        // counted.
        diagnostics.published(new MeterSnapshot(values, revisions, 1));
        clock.addAndGet(2_000_000_000L);

        Map<String, Object> report = diagnostics.report();
        assertEquals(1L, report.get("tcpReads"));
        assertEquals(4L, report.get("framedMessages"));
        assertEquals(4L, report.get("meterCandidates"));
        assertEquals(1L, report.get("validFullMeterFrames"));
        assertEquals(1L, report.get("validPartialMeterFrames"));
        assertEquals(1L, report.get("transportSuppressedFrames"));
        assertEquals(Map.of("record_count_not_26", 1L, "duplicate_channel", 1L), report.get("rejectionReasons"));
        assertEquals(7L, report.get("framingDiscardedBytes"));
        assertEquals(1L, report.get("framingInvalidLengths"));
        // Index 4 of the channel list is the entry whose revision and value were published above.
        Map<?, ?> channel5 = ((List<Map<?, ?>>) report.get("channels")).get(4);
        assertEquals(1L, channel5.get("publishedUpdates"), "an unchanged revision is not a new sample");
        assertEquals(500, channel5.get("maxRaw"));
    }
}

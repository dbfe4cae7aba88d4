/*
 * Runs a 30-second diagnostic capture of the meter pipeline, from socket reads through framing and
 * candidate meter frames to published snapshots. The reader brackets each socket read with read
 * and readDone, and each framed message with frame and frameDone. discarded and published add
 * framing losses and snapshot updates. Once no capture is active, every recording call does
 * nothing, and report turns the counters, gap timings, bounded tallies and per-channel statistics
 * into a map.
 */
package com.js.uremote;

import com.js.uremote.meter.MeterSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Diagnostics for live meter coverage and hardware-sample publication gaps.
 * Reads are counted at the socket reader, not at the network interface.
 */
public final class MeterDiagnostics {
    /**
     * Nanosecond time source; the package-private constructor lets a different clock be supplied.
     */
    private final LongSupplier clock;
    /**
     * Volatile, so active can read it without taking the lock that the recording methods hold.
     */
    private volatile Capture capture;

    public MeterDiagnostics() {
        this(System::nanoTime);
    }

    MeterDiagnostics(LongSupplier clock) { this.clock = clock; }

    public synchronized void start() { start(null); }

    /** Starts a capture and treats an existing hardware-sample revision as the baseline. */
    public synchronized void start(MeterSnapshot baseline) {
        // Replacing the capture discards all earlier counts. The new window ends 30_000_000_000
        // clock units, 30 seconds of nanoTime, after now.
        capture = new Capture(clock.getAsLong());
        if (baseline != null) {
            // Seeding lastRevision makes published ignore samples that already existed, so only
            // fresh revisions count as updates.
            for (int index = 0; index < Math.min(26, baseline.channelCount()); index++) {
                capture.lastRevision[index] = baseline.sampleRevision(index);
            }
        }
    }

    public boolean active() {
        Capture current = capture;
        return current != null && clock.getAsLong() < current.end;
    }

    public synchronized void stop() {
        // Stop only ever shortens the window. Calling it twice or after expiry keeps the earlier
        // end, and report then shows finished as true.
        if (capture != null) capture.end = Math.min(capture.end, clock.getAsLong());
    }

    private Capture current(long now) {
        Capture value = capture;
        // Returns null once now reaches end, which turns every recording method into a no-op
        // without clearing the data report needs.
        return value != null && now < value.end ? value : null;
    }

    public synchronized long read(int bytes) {
        long now = clock.getAsLong();
        Capture value = current(now);
        if (value == null) return -1;
        // The returned timestamp is meant for readDone; -1 signals that nothing was recorded.
        value.reads++; value.bytes += bytes; value.readGap.addGap(now); return now;
    }

    public synchronized void readDone(long start) {
        Capture value = current(clock.getAsLong());
        // Timestamps earlier than this capture's start, such as ones taken under a previous
        // capture, are dropped.
        if (value != null && start >= value.start) value.readWork.add(clock.getAsLong() - start);
    }

    public synchronized long frame(byte[] frame, boolean transportEligible, MeterSnapshot decoded) {
        long now = clock.getAsLong();
        Capture value = current(now);
        if (value == null) return -1;
        value.frames++; value.frameGap.addGap(now);
        int records = 0;
        // Counts property records with type 0xC1 and group 0xE0 at any offset. Channels 26 and
        // above count toward records but not toward per-channel totals.
        for (int p = 0; p + 22 <= frame.length; p++) {
            if ((frame[p] & 0xFF) == 0xC8 && (frame[p + 1] & 0xFF) == 0x37 && frame[p + 2] == 0 && frame[p + 3] == 0x10
                    && (frame[p + 8] & 0xFF) == 0xC1 && (frame[p + 15] & 0xFF) == 0xE0) {
                records++;
                int channel = frame[p + 14] & 0xFF;
                if (channel < 26) value.observedRecords[channel]++;
            }
        }
        // A frame is a candidate if it holds any such record or is exactly 984 bytes long.
        if (records > 0 || frame.length == 984) {
            value.candidates++; value.candidateGap.addGap(now);
            incrementBounded(value.shapes, "bytes=" + frame.length + ",E0Records=" + records);
            if (decoded == null) {
                value.rejected++; incrementBounded(value.reasons, rejectReason(frame));
            } else {
                // A decoded snapshot with all 26 channels sampled is full; any other count is
                // partial.
                if (decoded.sampledChannelCount() == 26) value.valid++;
                else value.validPartial++;
                if (!transportEligible) value.transportSuppressed++;
            }
        }
        return now;
    }

    public synchronized void frameDone(long start) {
        Capture value = current(clock.getAsLong());
        if (value != null && start >= value.start) value.frameWork.add(clock.getAsLong() - start);
    }

    public synchronized void discarded(int bytes, boolean invalidLength) {
        Capture value = current(clock.getAsLong()); if (value == null) return;
        value.discardedBytes += Math.max(0, bytes); if (invalidLength) value.invalidLengths++;
    }

    public synchronized void published(MeterSnapshot frame) {
        long now = clock.getAsLong();
        Capture value = current(now);
        if (value == null) return;
        value.published++; value.publishGap.addGap(now);
        for (int i = 0; i < Math.min(26, frame.channelCount()); i++) {
            // Only a changed revision counts as an update. lastRaw starts at -1, so the first
            // sample always counts as a raw change, even a zero.
            if (frame.hasSample(i) && frame.sampleRevision(i) != value.lastRevision[i]) {
                value.lastRevision[i] = frame.sampleRevision(i);
                int raw = frame.rawValue(i);
                value.updates[i]++;
                if (raw != value.lastRaw[i]) { value.changes[i]++; value.lastRaw[i] = raw; }
                value.minRaw[i] = Math.min(value.minRaw[i], raw);
                value.maxRaw[i] = Math.max(value.maxRaw[i], raw);
            }
        }
    }

    public synchronized Map<String, Object> report() {
        Capture value = capture;
        if (value == null) return Map.of("available", false);
        // Clamping to end freezes the figures once the capture window has closed. finished is true
        // exactly when that clamp applies.
        long end = Math.min(clock.getAsLong(), value.end);
        double seconds = Math.max(0, end - value.start) / 1_000_000_000.0;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("available", true); out.put("seconds", seconds); out.put("finished", end == value.end);
        out.put("tcpReads", value.reads); out.put("tcpBytes", value.bytes);
        out.put("tcpReadGaps", value.readGap.report(end)); out.put("tcpReadProcessing", value.readWork.report(end));
        out.put("framedMessages", value.frames); out.put("framedMessageGaps", value.frameGap.report(end));
        out.put("frameHandling", value.frameWork.report(end));
        out.put("framingDiscardedBytes", value.discardedBytes); out.put("framingInvalidLengths", value.invalidLengths);
        out.put("meterCandidates", value.candidates); out.put("candidateGaps", value.candidateGap.report(end));
        // The tally maps are copied so the returned report does not change as recording continues.
        out.put("meterFrameShapes", new LinkedHashMap<>(value.shapes));
        out.put("rejectedCandidates", value.rejected); out.put("rejectionReasons", new LinkedHashMap<>(value.reasons));
        out.put("validFullMeterFrames", value.valid); out.put("validPartialMeterFrames", value.validPartial);
        out.put("transportSuppressedFrames", value.transportSuppressed);
        out.put("publishedSnapshots", value.published); out.put("publishedPerSecond", seconds > 0 ? value.published / seconds : 0.0);
        out.put("publishedGaps", value.publishGap.report(end));
        List<Map<String, Object>> channels = new ArrayList<>();
        // minRaw and maxRaw show -1 for channels that never updated, hiding the MAX_VALUE and 0
        // starting values.
        for (int i = 0; i < 26; i++) channels.add(Map.of(
                "channel", i + 1, "observedE0Records", value.observedRecords[i], "publishedUpdates", value.updates[i],
                "rawValueChanges", value.changes[i], "minRaw", value.updates[i] > 0 ? value.minRaw[i] : -1, "maxRaw", value.updates[i] > 0 ? value.maxRaw[i] : -1));
        out.put("channels", channels);
        out.put("notes", List.of("Counts begin at the connection TCP reader, not the NIC; network capture is needed to prove wire-level loss.",
                "Candidates use known E0 record signatures or 984-byte shape; unrecognized meter formats may not be classified.",
                "Protocol has 26 indices; web meters show indices 0..23 as channels 1..24. No meaning is assigned here to the last two.",
                "Raw value zero is valid silence. First published sample counts as a raw-value change."));
        return out;
    }

    private static void incrementBounded(Map<String, Long> map, String key) {
        // After 16 distinct keys, new keys fold into "other". That key can itself become a 17th
        // entry, so a map holds at most 17 keys.
        if (!map.containsKey(key) && map.size() >= 16) key = "other";
        map.merge(key, 1L, Long::sum);
    }

    private static int u16(byte[] frame, int at) { return (frame[at] & 0xFF) | ((frame[at + 1] & 0xFF) << 8); }

    private static String rejectReason(byte[] frame) {
        // Checks are ordered: shape, fixed header, record count at byte 40, then each 36-byte
        // record from byte 44 for signature, length, channel range and duplicates. The first
        // failure names the reason.
        if (frame.length != 984) return "unsupported_shape_or_invalid_partial";
        byte[] header = {(byte) 0xEF, 0x51, (byte) 0xD0, 0x23, 0, 1, 0x44, 0x37};
        for (int i = 0; i < header.length; i++) if (frame[i] != header[i]) return "header_mismatch";
        if (u16(frame, 40) != 26) return "record_count_not_26";
        boolean[] seen = new boolean[26];
        for (int i = 0; i < 26; i++) {
            int p = 44 + i * 36;
            if ((frame[p] & 0xFF) != 0xC8 || (frame[p + 1] & 0xFF) != 0x37 || frame[p + 2] != 0 || frame[p + 3] != 0x10 ||
                    u16(frame, p + 4) != 36 || (frame[p + 8] & 0xFF) != 0xC1 || (frame[p + 15] & 0xFF) != 0xE0) return "record_signature_or_length";
            int ch = frame[p + 14] & 0xFF;
            if (ch >= 26) return "channel_out_of_range";
            if (seen[ch]) return "duplicate_channel";
            seen[ch] = true;
        }
        // Every structural check passed, so the decoder refused the frame for a reason not
        // examined here.
        return "decoder_rejected_other";
    }

    private static final class Capture {
        final long start; long end; long reads; long bytes; long frames; long candidates; long rejected;
        long valid; long validPartial; long transportSuppressed; long published; long discardedBytes; long invalidLengths;
        final Timing readGap = new Timing(); final Timing readWork = new Timing(); final Timing frameGap = new Timing();
        final Timing frameWork = new Timing(); final Timing candidateGap = new Timing(); final Timing publishGap = new Timing();
        final Map<String, Long> shapes = new LinkedHashMap<>(); final Map<String, Long> reasons = new LinkedHashMap<>();
        final long[] lastRevision = new long[26]; final long[] observedRecords = new long[26]; final long[] updates = new long[26]; final long[] changes = new long[26];
        final int[] lastRaw = new int[26]; final int[] minRaw = new int[26]; final int[] maxRaw = new int[26];
        Capture(long now) { start = now; end = now + 30_000_000_000L; Arrays.fill(lastRaw, -1); Arrays.fill(minRaw, Integer.MAX_VALUE); }
    }

    private static final class Timing { long count; long sum; long max; long last = -1;
        void add(long nanos) { count++; sum += Math.max(0, nanos); max = Math.max(max, nanos); }
        /**
         * The first event only sets last. Events at 0, 10 and 30 ms give 2 intervals averaging 15
         * ms with a 20 ms maximum; a report ending at 50 ms shows tailMs 20.
         */
        void addGap(long now) { if (last >= 0) add(now - last); last = now; }
        Map<String, Object> report(long end) { return Map.of("intervals", count, "averageMs", count > 0 ? sum / (double) count / 1_000_000 : 0.0,
                "maxMs", max / 1_000_000.0, "tailMs", last >= 0 ? (end - last) / 1_000_000.0 : 0.0); }
    }
}

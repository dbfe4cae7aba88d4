package com.js.uremote.meter;

/**
 * The latest raw meter value of each of the device's meter indices. A channel's sample
 * revision rises each time a frame carries a sample for it; 0 means no sample yet.
 */
public final class MeterSnapshot {
    private final int[] rawValues;
    private final long[] revisions;
    private final int sampledChannelCount;

    public MeterSnapshot(int[] rawValues, long[] revisions, int sampledChannelCount) {
        this.rawValues = rawValues.clone();
        this.revisions = revisions.clone();
        this.sampledChannelCount = sampledChannelCount;
    }

    public int channelCount() { return rawValues.length; }

    /** How many channels the frame behind this snapshot carried. */
    public int sampledChannelCount() { return sampledChannelCount; }

    public boolean hasSample(int channel) { return revisions[channel] > 0; }

    public long sampleRevision(int channel) { return revisions[channel]; }

    public int rawValue(int channel) { return rawValues[channel]; }
}

/*
 * Validated pair of consecutive one-based output channels, printed as "first-second".
 */
package com.js.uremote.device;

/** A one-based pair of adjacent stereo output channels. */
public record StereoOutputPair(int firstChannel, int secondChannel) {
    public StereoOutputPair {
        // Accepts (3, 4) but rejects (0, 1) and (3, 5).
        if (firstChannel < 1 || secondChannel != firstChannel + 1) {
            throw new IllegalArgumentException("stereo output channels must be a positive adjacent pair");
        }
    }

    @Override
    public String toString() {
        return firstChannel + "-" + secondChannel;
    }
}

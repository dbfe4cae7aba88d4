package com.js.uremote.playback;

import java.time.Duration;
import java.util.Objects;

/**
 * A marker at a position in the playback.
 *
 * @param id non-negative marker identifier
 * @param position non-negative marker position
 */
public record PlaybackMarker(int id, Duration position) {
    /**
     * Zero id and Duration.ZERO are allowed; a negative id, a null position or a negative position
     * throw.
     */
    public PlaybackMarker {
        if (id < 0) throw new IllegalArgumentException("marker id cannot be negative");
        Objects.requireNonNull(position, "marker position is required");
        if (position.isNegative()) throw new IllegalArgumentException("marker position cannot be negative");
    }
}

/*
 * Immutable playback snapshot that cleans its inputs on construction. Blank strings become null
 * and other strings are trimmed. Negative seconds are clamped to UNKNOWN_SECONDS, and the lists
 * are copied. Each shorter constructor chains down to the compact canonical one and fills in
 * defaults. The with-methods rebuild through that same constructor, so normalization and channel
 * validation run again every time. The formatting helpers turn seconds into m:ss or h:mm:ss text.
 */
package com.js.uremote.playback;

import java.util.List;
import java.util.Locale;

/**
 * Immutable snapshot of playback telemetry.
 *
 * <p>Fields whose value is not currently known use {@code null}; numeric durations
 * use {@link #UNKNOWN_SECONDS} so zero-second tracks remain distinguishable.</p>
 */
public record PlaybackInfo(String title,
                           String nextTitle,
                           int durationSeconds,
                           int elapsedSeconds,
                           int remainingSeconds,
                           String sampleRate,
                           String bitDepth,
                           String channels,
                           List<PlaybackMarker> markers,
                           boolean preloading,
                           List<Integer> activeChannels) {
    /**
     * normalizeSeconds clamps any negative input to this value, so -5 and -1 both mean unknown.
     */
    public static final int UNKNOWN_SECONDS = -1;

    /** Creates a snapshot without channel state. */
    public PlaybackInfo(String title,
                        String nextTitle,
                        int durationSeconds,
                        int elapsedSeconds,
                        int remainingSeconds,
                        String sampleRate,
                        String bitDepth,
                        String channels,
                        List<PlaybackMarker> markers,
                        boolean preloading) {
        // A null activeChannels value means no channel state, and it skips validation.
        this(title, nextTitle,
                durationSeconds, elapsedSeconds, remainingSeconds,
                sampleRate, bitDepth, channels, markers, preloading, null);
    }

    /** Creates a snapshot that is not preloading and has no channel state. */
    public PlaybackInfo(String title,
                        String nextTitle,
                        int durationSeconds,
                        int elapsedSeconds,
                        int remainingSeconds,
                        String sampleRate,
                        String bitDepth,
                        String channels,
                        List<PlaybackMarker> markers) {
        this(title, nextTitle,
                durationSeconds, elapsedSeconds, remainingSeconds,
                sampleRate, bitDepth, channels, markers, false);
    }

    /**
     * Every constructor and with-method ends up here.
     */
    public PlaybackInfo {
        title = normalize(title);
        nextTitle = normalize(nextTitle);
        sampleRate = normalize(sampleRate);
        bitDepth = normalize(bitDepth);
        channels = normalize(channels);
        // This runs after normalize, so " stereo " is trimmed first and also becomes "2 Ch".
        if ("Stereo".equalsIgnoreCase(channels)) channels = "2 Ch";
        durationSeconds = normalizeSeconds(durationSeconds);
        elapsedSeconds = normalizeSeconds(elapsedSeconds);
        remainingSeconds = normalizeSeconds(remainingSeconds);
        // List.copyOf rejects null elements, so a null marker in the list throws.
        markers = markers == null ? List.of() : List.copyOf(markers);
        if (activeChannels != null) {
            // The list is copied before validation, so later changes to the caller's list cannot
            // get past the checks. A null element throws before the range check runs.
            activeChannels = List.copyOf(activeChannels);
            // [0, 23] is accepted. [3, 3] fails because it has 1 distinct value but size 2, and
            // [24] is out of range.
            if (activeChannels.stream().anyMatch(i -> i < 0 || i >= 24)
                    || activeChannels.stream().distinct().count() != activeChannels.size()) {
                throw new IllegalArgumentException("active channel indices must be unique and in 0..23");
            }
        }
    }

    /**
     * Passing null removes the channel state. Invalid indices throw IllegalArgumentException.
     */
    public PlaybackInfo withActiveChannels(List<Integer> indices) {
        return new PlaybackInfo(title, nextTitle, durationSeconds, elapsedSeconds,
                remainingSeconds, sampleRate, bitDepth, channels, markers, preloading, indices);
    }
    /**
     * This keeps the current activeChannels, unlike the 10-argument constructor, which drops them.
     */
    public PlaybackInfo withPreloading(boolean value) {
        return new PlaybackInfo(title, nextTitle, durationSeconds, elapsedSeconds,
                remainingSeconds, sampleRate, bitDepth, channels, markers, value, activeChannels);
    }

    /** Creates a snapshot without markers. */
    public PlaybackInfo(String title,
                        String nextTitle,
                        int durationSeconds,
                        int elapsedSeconds,
                        int remainingSeconds,
                        String sampleRate,
                        String bitDepth,
                        String channels) {
        this(title, nextTitle, durationSeconds, elapsedSeconds, remainingSeconds,
                sampleRate, bitDepth, channels, List.of());
    }

    /** Creates a snapshot without format details or markers. */
    public PlaybackInfo(String title,
                        String nextTitle,
                        int durationSeconds,
                        int elapsedSeconds,
                        int remainingSeconds) {
        this(title, nextTitle, durationSeconds, elapsedSeconds, remainingSeconds,
                null, null, null, List.of());
    }

    /**
     * hasSong() is false for this snapshot, and every formatted time shows "--:--".
     */
    public static PlaybackInfo unknown() {
        return new PlaybackInfo(null, null,
                UNKNOWN_SECONDS, UNKNOWN_SECONDS, UNKNOWN_SECONDS,
                null, null, null, List.of());
    }

    /**
     * normalize maps blank titles to null, so a whitespace-only title counts as no song.
     */
    public boolean hasSong() {
        return title != null;
    }

    public String formattedElapsed() {
        return formatSeconds(elapsedSeconds);
    }

    public String formattedRemaining() {
        return formatSeconds(remainingSeconds);
    }

    public String formattedDuration() {
        return formatSeconds(durationSeconds);
    }

    /**
     * 3725 gives hours 1, minutes 2, seconds 5, which prints "1:02:05". 75 gives "1:15".
     * Locale.ROOT keeps the output independent of the default locale.
     */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) return "--:--";
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds)
                : String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds);
    }

    /**
     * -7 becomes -1, while 0 stays 0, so a zero-length track is still a known value.
     */
    private static int normalizeSeconds(int seconds) {
        return Math.max(UNKNOWN_SECONDS, seconds);
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) return null;
        return value.trim();
    }
}

package com.js.uremote.playlist;

import java.time.Duration;

/**
 * One song entry in an actively loaded playlist.
 *
 * @param index non-negative index within that playlist
 * @param title displayed song title
 * @param path storage path reported for the entry
 * @param startAction action for this song when it begins
 * @param delay non-negative delay for this song
 */
public record PlaylistSong(int index, String title, String path,
                           PlaylistStartAction startAction, Duration delay) {
    /**
     * Validates before assigning. Empty title or path and Duration.ZERO are accepted; null fields,
     * a negative index or a negative delay throw.
     */
    public PlaylistSong(int index, String title, String path,
                        PlaylistStartAction startAction, Duration delay) {
        if (index < 0) throw new IllegalArgumentException("playlist index must be non-negative");
        if (title == null || path == null
                || startAction == null || delay == null) {
            throw new IllegalArgumentException("playlist song fields are required");
        }
        if (delay.isNegative()) {
            throw new IllegalArgumentException("playlist delay must be non-negative");
        }
        this.index = index;
        this.title = title;
        this.path = path;
        this.startAction = startAction;
        this.delay = delay;
    }
}

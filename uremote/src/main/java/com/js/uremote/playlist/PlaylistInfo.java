package com.js.uremote.playlist;

import java.util.List;

/**
 * Summary of one playlist on the device.
 *
 * <p>A playlist is <strong>actively loaded</strong> only when
 * {@link #status()} is {@link PlaylistStatus#LOADED}, as reported by
 * {@link #isLoaded()}.</p>
 *
 * @param path device path of the playlist
 * @param name user-visible playlist name
 * @param songs songs included in the playlist, if any
 * @param status load status
 */
public record PlaylistInfo(String path, String name, List<PlaylistSong> songs, PlaylistStatus status) {
    /**
     * A null song list becomes an empty immutable copy, so songs() is never null.
     */
    public PlaylistInfo {
        songs = songs == null ? List.of() : List.copyOf(songs);
        // A null status maps to UNKNOWN, so isLoaded() and hasKnownStatus() never see null.
        status = status == null ? PlaylistStatus.UNKNOWN : status;
    }

    /** Creates an entry with unknown load status. */
    public PlaylistInfo(String path, String name, List<PlaylistSong> songs) {
        this(path, name, songs, PlaylistStatus.UNKNOWN);
    }

    /** Sentinel for a request with no observed playlist state. */
    public static PlaylistInfo unknown() { return new PlaylistInfo(null, null, List.of()); }

    /** Whether a playlist path is known. */
    public boolean isKnown() { return path != null; }

    /** Whether this is the explicitly loaded playlist; may be {@code false} before state is known. */
    public boolean isLoaded() { return status == PlaylistStatus.LOADED; }

    /** Whether the load status is known. */
    public boolean hasKnownStatus() { return status != PlaylistStatus.UNKNOWN; }
}

package com.js.uremote.playlist;

/** Callback for playlist updates. */
@FunctionalInterface
public interface PlaylistListener {
    /**
     * The playlist may have a null path and an UNKNOWN status.
     */
    void playlistUpdated(PlaylistInfo playlist);
}

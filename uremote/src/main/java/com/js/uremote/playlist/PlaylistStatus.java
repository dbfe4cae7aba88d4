package com.js.uremote.playlist;

/** Load state for a playlist query. */
public enum PlaylistStatus {
    /**
     * Used when a status is null or not observed; isLoaded() is false for it.
     */
    UNKNOWN,
    LOADED,
    NOT_LOADED
}

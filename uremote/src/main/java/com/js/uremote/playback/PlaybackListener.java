package com.js.uremote.playback;

/**
 * Functional interface, so a lambda or method reference can be a listener.
 */
@FunctionalInterface
public interface PlaybackListener {
    /**
     * Receives a playback snapshot.
     *
     * @param playbackInfo immutable playback snapshot
     */
    void playbackUpdated(PlaybackInfo playbackInfo);
}

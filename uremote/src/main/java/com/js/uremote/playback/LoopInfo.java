package com.js.uremote.playback;

/** Loop start and end in seconds, and whether playback is inside the loop; -1 and null when unknown. */
public record LoopInfo(int startSeconds, int endSeconds, Boolean playbackInLoop) {
    public static LoopInfo unknown() { return new LoopInfo(-1, -1, null); }
    public boolean known() { return startSeconds >= 0 && endSeconds >= 0; }
    /**
     * Needs end strictly after start, so (10, 10) is known but not enabled.
     */
    public boolean enabled() { return startSeconds >= 0 && endSeconds > startSeconds; }
}

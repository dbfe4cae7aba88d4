package com.js.uremote.playlist;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Per-session state machine for uRemote Virtual Playlist playback. The loaded
 * playlist starts with a uRemoteManage lead-in song followed by the requested
 * entries; transitions between entries are driven from transport telemetry.
 */
public final class VirtualPlaylistPlayback {
    /**
     * delaySeconds is waited out for any non-WAIT entry, but the status countdown shows it only
     * for DELAYED_PLAY.
     */
    public record Entry(String path, PlaylistStartAction action, int delaySeconds) { }
    public record Status(String name, List<Entry> entries, int countdownSeconds) { }

    private Object session;
    private String name;
    private PlaylistInfo playlist;
    private List<Entry> entries = List.of();
    /**
     * Indices into the loaded songs, where 0 is the lead-in and entries.size() is the last entry;
     * -1 means none.
     */
    private int playing = -1;
    private boolean nearEnd;
    private int next = -1;
    /**
     * Same time base as the now arguments, in nanoseconds, as the TimeUnit conversions assume.
     */
    private long stoppedAt;
    private boolean nextConfirmed;
    /** Playlist index to cue after the last entry, or -1 if none. */
    private int cueIndex = -1;
    /** Time the last play request was sent, or 0 if none is pending. */
    private long playSentAt;
    private String playTitle;

    public synchronized void arm(Object connection, PlaylistInfo loaded,
                                 List<Entry> requested) {
        arm(connection, loaded, requested, "Virtual Playlist");
    }

    public synchronized void arm(Object connection, PlaylistInfo loaded,
                                 List<Entry> requested, String name) {
        // The playlist and lead-in names are matched case-insensitively with an optional
        // extension, and there must be exactly one extra song. requested must not be null.
        if (connection == null || loaded == null || !loaded.isLoaded()
                || !path(loaded.path()).matches("(?i)/#PLAYLISTS/uRemoteManage(?:\\.play)?")
                || requested.isEmpty() || loaded.songs().size() != requested.size() + 1
                || !path(loaded.songs().get(0).path()).matches("(?i).*/uRemoteManage(?:\\.wav)?")) {
            throw new IllegalStateException("Load a Virtual Playlist on the uTrack first.");
        }
        for (int i = 0; i < requested.size(); i++) {
            // Entry paths are compared case-sensitively after collapsing leading slashes.
            if (!path(loaded.songs().get(i + 1).path()).equals(path(requested.get(i).path()))) {
                throw new IllegalStateException("The Virtual Playlist contents changed.");
            }
        }
        session = connection;
        this.name = name;
        playlist = loaded;
        entries = List.copyOf(requested);
        // Arming always starts with no transition in progress.
        cancelTransition();
    }

    /**
     * Disarms; name is kept until the next arm.
     */
    public synchronized void clear() {
        session = null;
        playlist = null;
        entries = List.of();
        cancelTransition();
    }

    /**
     * Resets only the transition and keeps the playlist armed.
     */
    public synchronized void cancelTransition() {
        playing = -1;
        nearEnd = false;
        next = -1;
        nextConfirmed = false;
        cueIndex = -1;
        playSentAt = 0;
        playTitle = null;
    }

    /**
     * Returns the state with the seconds left before a confirmed delayed-play entry
     * starts, or null when not armed for this connection and playlist.
     */
    public synchronized Status status(Object connection, PlaylistInfo loaded, long now) {
        if (!armed() || !Objects.equals(session, connection)
                || !Objects.equals(playlist, loaded)) return null;
        int wait = 0;
        if (next > 0 && nextConfirmed
                && entries.get(next - 1).action() == PlaylistStartAction.DELAYED_PLAY) {
            long remaining = TimeUnit.SECONDS.toNanos(entries.get(next - 1).delaySeconds())
                    - (now - stoppedAt);
            if (remaining > 0) {
                // Rounds up to whole seconds: 1.5 s left shows 2, exactly 2 s shows 2, 1 ns shows
                // 1.
                wait = (int) ((remaining - 1) / TimeUnit.SECONDS.toNanos(1) + 1);
            }
        }
        return new Status(name, entries, wait);
    }

    /** Returns and clears the pending cue index, or -1 if none. */
    public synchronized int takeCueIndex() {
        // One-shot: a second call returns -1 until a new cue is queued.
        int value = cueIndex;
        cueIndex = -1;
        return value;
    }

    /** Records a play request for the given title. */
    public synchronized void playSent(String title, long now) {
        playTitle = title;
        playSentAt = now;
    }

    /**
     * Returns true for playback telemetry of the same connection and title that
     * was observed before the last play request.
     */
    public synchronized boolean stalePosition(Object connection, String title, long observedAtNanos) {
        // Reset by cancelTransition, after which nothing counts as stale.
        return playSentAt != 0
                && Objects.equals(session, connection)
                && Objects.equals(playTitle, title)
                && observedAtNanos < playSentAt;
    }

    public synchronized boolean armed() { return playlist != null; }

    /**
     * Returns true at most once per transition: only when stopped with the expected entry selected
     * and its delay elapsed. Telemetry from another connection or playlist disarms.
     */
    public synchronized boolean shouldPlay(Object connection, PlaylistInfo loaded,
                                           String transport, String title,
                                           int durationSeconds,
                                           int remainingSeconds,
                                           boolean preloading, boolean unnamedManagerLooping,
                                           long now) {
        if (!armed()) return false;
        if (!Objects.equals(session, connection) || !Objects.equals(playlist, loaded)) {
            clear();
            return false;
        }
        if (unnamedManagerLooping
                || (!"PLAYING".equals(transport) && !"STOPPED".equals(transport))) {
            cancelTransition();
            return false;
        }
        // -1 for a null title, no match or a title shared by several songs.
        int current = selected(title);
        if ("PLAYING".equals(transport)) {
            // Keep the finished song's state when the lead-in already shows after the
            // last entry, or the following song shows right after the previous one ended.
            if (preloading
                    || !((playing != entries.size() || current != 0)
                            && (!nearEnd || current != playing + 1 || remainingSeconds <= 1))) {
                return false;
            }
            next = -1;
            playing = current;
            // Only entries, not the lead-in, can be near the end, and only with a known duration
            // and 0 or 1 s left.
            nearEnd = playing > 0 && durationSeconds > 0
                    && remainingSeconds >= 0 && remainingSeconds <= 1;
            return false;
        }
        // A stop after the last entry or at the end of an entry arms the
        // transition to the following one.
        if (playing >= 0) {
            if (playing == entries.size() || (nearEnd && playing > 0)) {
                // After the last entry the next song is the lead-in at 0.
                next = playing == entries.size() ? 0 : playing + 1;
                stoppedAt = now;
                nextConfirmed = false;
            }
            playing = -1;
            nearEnd = false;
        }
        if (next < 0) return false;
        if (preloading || current != next) {
            // Wait up to ten seconds for the expected song to be selected.
            if (nextConfirmed || now - stoppedAt > TimeUnit.SECONDS.toNanos(10)) {
                // A confirmed transition is dropped at once when the selection changes; an
                // unconfirmed one is dropped after ten seconds.
                cancelTransition();
            }
            return false;
        }

        // After the last entry the lead-in is selected; queue a cue of the first entry.
        if (next == 0) {
            cancelTransition();
            // arm guarantees at least two songs, so index 1 is the first entry.
            cueIndex = loaded.songs().get(1).index();
            return false;
        }
        // Song 0 of the loaded playlist is the uRemoteManage lead-in, so entry
        // next - 1 belongs to song next.
        nextConfirmed = true;
        Entry starting = entries.get(next - 1);
        // Nothing is sent when the entry waits or the loaded song already has a non-WAIT action.
        if (starting.action() == PlaylistStartAction.WAIT
                || loaded.songs().get(next).startAction() != PlaylistStartAction.WAIT) {
            cancelTransition();
            return false;
        }
        long delay = TimeUnit.SECONDS.toNanos(starting.delaySeconds());
        // Stays confirmed so later calls keep checking until the delay has passed.
        if (now - stoppedAt < delay) return false;
        // Cleared before returning true so the same transition cannot fire twice.
        cancelTransition();
        return true;
    }

    /**
     * Searches the armed playlist, which equals the loaded one whenever this is called.
     */
    private int selected(String title) {
        if (title == null) return -1;
        int found = -1;
        for (int i = 0; i < playlist.songs().size(); i++) {
            if (title.trim().equals(playlist.songs().get(i).title().trim())) {
                if (found != -1) return -1;
                found = i;
            }
        }
        return found;
    }

    /**
     * Collapses leading slashes to one and maps null to "/", e.g. "//a/b" gives "/a/b" and "a"
     * gives "/a".
     */
    private static String path(String value) {
        return "/" + Objects.toString(value, "").replaceFirst("^/+", "");
    }
}

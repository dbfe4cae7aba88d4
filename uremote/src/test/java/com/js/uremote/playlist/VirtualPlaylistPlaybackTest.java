/*
 * Tests when VirtualPlaylistPlayback starts the next entry of a virtual playlist played through
 * the loaded manager playlist. arm must succeed first, for the same session and the loaded
 * playlist, before shouldPlay and status give answers. Each shouldPlay call passes the transport
 * state, title, remaining seconds and a nanosecond time. From these calls the class finds an
 * entry's end, runs a delay countdown, and queues a cue back to the first entry once the manager
 * song has played.
 */
package com.js.uremote.playlist;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VirtualPlaylistPlaybackTest {
    /**
     * Times are nanoseconds, so one second is 1e9.
     */
    static final long SECOND = 1_000_000_000L;
    final Object session = new Object();
    /**
     * Index 0 is the manager song itself, and the virtual entries refer to the songs after it.
     */
    final PlaylistInfo loaded = new PlaylistInfo("/#PLAYLISTS/uRemoteManage.play", "uRemoteManage", List.of(
            song(0, "uRemoteManage", "/Songs/uRemoteManage.wav"), song(1, "Intro", "/Songs/Intro.wav"),
            song(2, "Ballad", "/Songs/Ballad.wav")), PlaylistStatus.LOADED);
    final List<VirtualPlaylistPlayback.Entry> entries = List.of(
            new VirtualPlaylistPlayback.Entry("/Songs/Intro.wav", PlaylistStartAction.WAIT, 0),
            new VirtualPlaylistPlayback.Entry("/Songs/Ballad.wav", PlaylistStartAction.DELAYED_PLAY, 5));

    static PlaylistSong song(int index, String title, String path) {
        return new PlaylistSong(index, title, path, PlaylistStartAction.WAIT, Duration.ZERO);
    }

    /**
     * Passes the fixed session, the loaded playlist and a duration of 100. Only transport, title,
     * remaining time and clock vary between calls.
     */
    boolean tick(VirtualPlaylistPlayback playback, String transport, String title, int remaining, long now) {
        return playback.shouldPlay(session, loaded, transport, title, 100, remaining, false, false, now);
    }

    @Test
    void armsOnlyOnTheLoadedManagerPlaylistWithTheRequestedEntries() {
        VirtualPlaylistPlayback playback = new VirtualPlaylistPlayback();
        // Arming is refused for a playlist other than the manager's, for one built without LOADED
        // status, and for entries out of playlist order.
        assertThrows(IllegalStateException.class, () -> playback.arm(session,
                new PlaylistInfo("/#PLAYLISTS/Evening.play", "Evening", loaded.songs(), PlaylistStatus.LOADED), entries));
        assertThrows(IllegalStateException.class, () -> playback.arm(session,
                new PlaylistInfo(loaded.path(), loaded.name(), loaded.songs()), entries));
        assertThrows(IllegalStateException.class, () -> playback.arm(session, loaded, List.of(entries.get(1), entries.get(0))));
        playback.arm(session, loaded, entries);
        assertTrue(playback.armed());
        // A different session object gets null status, so state from one session never leaks into
        // another.
        assertNull(playback.status(new Object(), loaded, 0), "another session is not armed");
    }

    @Test
    void aDelayedEntryStartsAfterItsDelayAndTheFirstIsCuedAfterTheLast() {
        VirtualPlaylistPlayback playback = new VirtualPlaylistPlayback();
        playback.arm(session, loaded, entries);
        assertFalse(tick(playback, "PLAYING", "Intro", 50, 0));
        // Intro nears its end with 1 s remaining. When it stops on Ballad, that stop counts as the
        // entry's end.
        assertFalse(tick(playback, "PLAYING", "Intro", 1, SECOND));
        assertFalse(tick(playback, "STOPPED", "Ballad", -1, 2 * SECOND));
        // Ballad's 5 s delay starts at 2 s, so play is due at 7 s and not at 6 s.
        assertEquals(5, playback.status(session, loaded, 2 * SECOND).countdownSeconds());
        assertFalse(tick(playback, "STOPPED", "Ballad", -1, 6 * SECOND));
        assertTrue(tick(playback, "STOPPED", "Ballad", -1, 7 * SECOND));

        assertFalse(tick(playback, "PLAYING", "Ballad", 50, 8 * SECOND));
        assertFalse(tick(playback, "PLAYING", "uRemoteManage", 100, 9 * SECOND));
        assertFalse(tick(playback, "STOPPED", "uRemoteManage", 100, 10 * SECOND));
        // After the manager song stops, Intro's playlist index 1 is cued. The cue can be taken
        // once, and the next read gives -1.
        assertEquals(1, playback.takeCueIndex());
        assertEquals(-1, playback.takeCueIndex());
    }

    @Test
    void aStopThatIsNotAnEntryEndCancelsTheTransition() {
        VirtualPlaylistPlayback playback = new VirtualPlaylistPlayback();
        playback.arm(session, loaded, entries);
        tick(playback, "PLAYING", "Intro", 50, 0);
        // Intro stopped with 50 s left, which is not an entry end. The countdown is cleared to 0
        // and Ballad never starts, even much later.
        assertFalse(tick(playback, "STOPPED", "Ballad", -1, SECOND));
        assertEquals(0, playback.status(session, loaded, SECOND).countdownSeconds());
        assertFalse(tick(playback, "STOPPED", "Ballad", -1, 20 * SECOND));
    }
}

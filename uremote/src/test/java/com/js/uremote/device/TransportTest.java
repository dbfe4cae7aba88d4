package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import com.js.uremote.transport.TransportState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class TransportTest {
    static final String IP = "127.0.0.5";
    static final String MAC = "02:00:00:00:00:05";
    UTrackStandIn device;
    final DeviceManager manager = new DeviceManager("lo");

    @BeforeEach
    void connect() throws Exception {
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
    }

    @AfterEach
    void stop() throws IOException {
        manager.close();
        device.close();
    }

    void connectDirectly() throws Exception {
        manager.connect(new DeviceRecord("Stage", MAC, IP));
        // Waits until the title arrives, because commands sent before song data is known would
        // have no song to act on.
        await("song", () -> "Intro".equals(manager.getPlaybackInfo().title()));
    }

    @Test
    void playPauseResumeAndStop() throws Exception {
        List<TransportState> states = new CopyOnWriteArrayList<>();
        manager.addTransportListener(states::add);
        connectDirectly();
        manager.startPlayback();
        assertEquals(TransportState.PLAYING, manager.getTransportState());
        await("elapsed time", () -> manager.getPlaybackInfo().elapsedSeconds() >= 2);
        // remainingSeconds equals duration minus elapsed.
        assertEquals(manager.getPlaybackInfo().durationSeconds() - manager.getPlaybackInfo().elapsedSeconds(),
                manager.getPlaybackInfo().remainingSeconds());
        manager.pausePlayback();
        int paused = manager.getPlaybackInfo().elapsedSeconds();
        Thread.sleep(1200);
        // After 1.2 s of pause the elapsed time must not have moved.
        assertEquals(paused, manager.getPlaybackInfo().elapsedSeconds());
        manager.resumePlayback();
        await("elapsed after resume", () -> manager.getPlaybackInfo().elapsedSeconds() > paused);
        manager.stopPlayback();
        assertEquals(0, manager.getPlaybackInfo().elapsedSeconds());
        // The first STOPPED is the state reported when the connection comes up. After that comes
        // one event per command.
        assertEquals(List.of(TransportState.STOPPED, TransportState.PLAYING, TransportState.PAUSED,
                TransportState.PLAYING, TransportState.STOPPED), states);
        // Resume is valid only from PAUSED, so from STOPPED it fails with "Not paused".
        IOException refused = assertThrows(IOException.class, manager::resumePlayback);
        assertTrue(refused.getMessage().contains("Not paused"), refused.getMessage());
    }

    @Test
    void playFromAPositionChangeSongsAndLoop() throws Exception {
        connectDirectly();
        manager.startPlaybackAt(60);
        assertTrue(manager.getPlaybackInfo().elapsedSeconds() >= 60);
        // A start position of 1000 s is past the song's end and is refused.
        assertThrows(IOException.class, () -> manager.startPlaybackAt(1000));
        manager.nextTrack();
        assertEquals("Ballad", manager.getPlaybackInfo().title());
        assertEquals("Finale", manager.getPlaybackInfo().nextTitle());
        assertEquals(2, manager.getPlaybackInfo().markers().size());
        // Changing song during playback keeps the transport playing.
        assertEquals(TransportState.PLAYING, manager.getTransportState());
        manager.previousTrack();
        assertEquals("Intro", manager.getPlaybackInfo().title());
        assertEquals(List.of(0, 1), manager.getPlaybackInfo().activeChannels());

        manager.enableLoop(10, 12);
        // Starting at 11 s inside the 10 to 12 s loop, after 2.5 s playback must still be within
        // those bounds.
        manager.startPlaybackAt(11);
        assertTrue(manager.getLoopInfo().enabled());
        Thread.sleep(2500);
        int elapsed = manager.getPlaybackInfo().elapsedSeconds();
        assertTrue(elapsed >= 10 && elapsed <= 12, "playback stays inside the loop: " + elapsed);
        assertEquals(Boolean.TRUE, manager.getLoopInfo().playbackInLoop());
        manager.disableLoop();
        assertFalse(manager.getLoopInfo().enabled());
    }

    @Test
    void recordingMakesATakeAndBlocksDisconnecting() throws Exception {
        connectDirectly();
        manager.record();
        assertEquals(TransportState.RECORDING, manager.getTransportState());
        assertEquals("Take 1", manager.getRecordingInfo().title());
        await("recording grows", () -> manager.getRecordingInfo().elapsedSeconds() >= 1);
        // A manual disconnect is refused with IllegalStateException while recording runs, so a
        // take is not cut off.
        assertThrows(IllegalStateException.class, manager::disconnectManually);
        manager.stopPlayback();
        assertFalse(manager.getRecordingInfo().recording());
        // After stopping, the new take becomes the current song.
        assertEquals("Take 1", manager.getPlaybackInfo().title());
        manager.disconnectManually();
        assertNull(manager.getRemoteConnection());
    }

    @Test
    void aSessionWithoutSongMetadataIsReplaced() throws Exception {
        device.setSessionsWithoutMetadata(1);
        manager.start();
        manager.connect(DiscoveryTest.named(manager, "Stage"));
        URemoteConnection first = manager.getRemoteConnection();
        await("new session", () -> manager.getRemoteConnection() != first
                && "Intro".equals(manager.getPlaybackInfo().title()));
        assertFalse(first.isConnected());
    }
}

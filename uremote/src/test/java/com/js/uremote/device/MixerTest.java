/*
 * Drives DeviceManager's mixer and meter controls against a connected UTrackStandIn and reads the
 * results back through getMixerInfo and getMeterSnapshot. Setters and toggles change one channel
 * at a time. Values are converted into raw ranges: pan 0 to 64, fader 0 to 1023. Out-of-range
 * arguments are refused. Meters follow playback and mute state, and a mix saved to a song returns
 * when that song is loaded again.
 */
package com.js.uremote.device;

import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerInfo;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class MixerTest {
    @Test
    void mixerChangesAreReadBackAndMetersFollowThem() throws Exception {
        try (UTrackStandIn device = new UTrackStandIn("127.0.0.7", "Stage", "02:00:00:00:00:07", 1, "OFF");
             DeviceManager manager = new DeviceManager("lo")) {
            List<MixerInfo> mixes = new CopyOnWriteArrayList<>();
            manager.addMixerListener(mixes::add);
            // A listener added before any connection is sent MixerInfo.unknown() at once, so it
            // always starts with a value.
            assertEquals(List.of(MixerInfo.unknown()), mixes, "a listener added while disconnected hears unknown");
            List<MeterSnapshot> meters = new CopyOnWriteArrayList<>();
            manager.addMeterListener(meters::add);
            manager.connect(new DeviceRecord("Stage", "02:00:00:00:00:07", "127.0.0.7"));
            // Waits for all 24 channels, since the mixer state arrives after connect returns.
            await("mixer", () -> manager.getMixerInfo().channels().size() == 24);

            manager.setChannelMute(3, true);
            manager.setChannelSolo(4, true);
            manager.setChannelPan(5, -1);
            manager.setChannelFaderDb(6, 10);
            // Channel 3 is muted and otherwise has the values it started with: pan raw 64 and
            // fader raw 800.
            assertEquals(new MixerInfo.Channel(3, true, false, 64, 800), manager.getMixerInfo().channels().get(3));
            assertTrue(manager.getMixerInfo().channels().get(4).solo());
            // Pan is given from -1 to 1 and maps to raw 0 to 64. Here -1 gives 0, and 0 below
            // gives 64.
            assertEquals(0, manager.getMixerInfo().channels().get(5).panRaw());
            // +10 dB maps to the top raw value 1023, and -90 dB below maps to 0.
            assertEquals(1023, manager.getMixerInfo().channels().get(6).faderRaw());
            manager.setChannelPan(5, 0);
            manager.setChannelFaderDb(6, -90);
            assertEquals(64, manager.getMixerInfo().channels().get(5).panRaw());
            assertEquals(0, manager.getMixerInfo().channels().get(6).faderRaw());
            manager.toggleChannelSolo(4);
            manager.toggleChannelMute(3);
            manager.toggleChannelMute(3);
            // Channel 3 was muted, and two toggles bring it back to muted.
            assertTrue(manager.getMixerInfo().channels().get(3).muted(), "a toggle twice restores");
            assertFalse(manager.getMixerInfo().channels().get(4).solo());
            // The last listener update is the same object getMixerInfo returns, so listeners see
            // the current state.
            assertSame(manager.getMixerInfo(), mixes.get(mixes.size() - 1));

            // Valid channels are 0 to 23, pan is -1 to 1, and the raw fader is 0 to 1023.
            assertThrows(IllegalArgumentException.class, () -> manager.setChannelMute(24, true));
            assertThrows(IllegalArgumentException.class, () -> manager.setChannelPan(0, 1.5));
            assertThrows(IllegalArgumentException.class, () -> manager.setChannelFaderRaw(0, 1024));

            manager.setChannelFaderRaw(8, 100);
            manager.saveMixerToSong();
            manager.setChannelFaderRaw(8, 900);
            manager.nextTrack();
            manager.previousTrack();
            manager.requestMixerSnapshot();
            // Fader 100 was saved to the song, then changed to 900. Leaving and returning to the
            // song reloads the saved 100.
            assertEquals(100, manager.getMixerInfo().channels().get(8).faderRaw(), "the song's saved mix returns");

            meters.clear();
            await("silent meters", () -> meters.size() >= 3);
            MeterSnapshot silent = manager.getMeterSnapshot();
            // Meters cover 26 sampled channels, two more than the 24 mixer channels.
            assertEquals(26, silent.sampledChannelCount());
            assertEquals(0, silent.rawValue(0));
            manager.startPlayback();
            long revision = manager.getMeterSnapshot().sampleRevision(0);
            await("levels", () -> manager.getMeterSnapshot().rawValue(0) > 0);
            // A rising sample revision shows that a new sample arrived, not just a repeat of the
            // old value.
            assertTrue(manager.getMeterSnapshot().sampleRevision(0) > revision);
            assertEquals(0, manager.getMeterSnapshot().rawValue(3), "a muted channel is silent");
        }
    }
}

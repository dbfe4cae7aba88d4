package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import com.js.uremote.platform.PlatformNetwork;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class DiscoveryTest {
    static final String IP = "127.0.0.3";
    static final String MAC = "02:00:00:00:00:03";

    /**
     * Waits for a record with the given name and then returns it. Records can appear before their
     * name is known, so waiting for any record is not enough.
     */
    static DeviceRecord named(DeviceManager manager, String name) throws InterruptedException {
        await(name, () -> manager.getDevices().stream().anyMatch(found -> name.equals(found.getName())));
        return manager.getDevices().stream().filter(found -> name.equals(found.getName())).findFirst().orElseThrow();
    }

    @Test
    void aDeviceAppearsWithItsNameMacAndTypeAndExpiresWhenSilent() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        try (UTrackStandIn device = new UTrackStandIn(IP, "Side Stage", MAC, 4, "OFF");
             DeviceManager manager = new DeviceManager("lo")) {
            manager.addDeviceListener(new DeviceListener() {
                @Override public void deviceAdded(DeviceRecord found) { events.add("added"); }
                @Override public void deviceUpdated(DeviceRecord found) { events.add("updated"); }
                @Override public void deviceRemoved(DeviceRecord found) { events.add("removed " + found.getName()); }
            });
            manager.start();
            DeviceRecord found = named(manager, "Side Stage");
            assertEquals(MAC, found.getMacAddress());
            assertEquals(IP, found.getIpAddress());
            assertEquals(DeviceType.UTRACK_X32, found.getDeviceType());
            await("interface", () -> manager.getNetworkInterface() != null);
            assertEquals("lo", manager.getNetworkInterface().getName());
            // Only the loopback interface is a candidate, because the manager was created for
            // "lo".
            assertEquals(List.of("lo"), manager.getCandidateInterfaces().stream().map(NetworkInterface::getName).toList());
            assertTrue(events.containsAll(List.of("added", "updated")));

            manager.connect(found);
            // The profile holds the detected type, the type used for capabilities, and whether an
            // override applies. Before any override, both types match and the flag is false.
            assertEquals(new DeviceProfile(DeviceType.UTRACK_X32, DeviceType.UTRACK_X32, false), manager.getDeviceProfile());
            manager.setCapabilityOverride(DeviceType.UTRACK24);
            // The override changes only the capability type, so a UTRACK_X32 can be driven with
            // UTRACK24 mixer controls.
            assertEquals(new DeviceProfile(DeviceType.UTRACK_X32, DeviceType.UTRACK24, true), manager.getDeviceProfile());
            assertEquals(FeatureSupport.SUPPORTED, manager.getDeviceProfile().capabilities().mixerControls());

            device.close();
            await("expiry", () -> events.contains("removed Side Stage"));
            assertTrue(manager.getDevices().isEmpty());
            // Expiring the connected device also closes its connection, so no session is left
            // pointing at a removed record.
            assertNull(manager.getRemoteConnection(), "the expired device's connection is released");
        }
    }

    @Test
    void aUTrack24FollowingAnotherRefusesTransportControl() throws Exception {
        try (UTrackStandIn device = new UTrackStandIn(IP, "Follower", MAC, 1, "FOLLOWER");
             DeviceManager manager = new DeviceManager("lo")) {
            device.setSync("FOLLOWER", "Following Stage Left");
            manager.start();
            DeviceRecord found = named(manager, "Follower");
            assertEquals(new SyncStatus(SyncStatus.Role.FOLLOWER, "Following Stage Left"), found.getSyncStatus());
            manager.connect(found);
            // Waits for the session to be ready, so the sync status checked next comes from the
            // connection and not only from discovery.
            manager.getRemoteConnection().awaitReady();
            assertEquals(SyncStatus.Role.FOLLOWER, manager.getSyncStatus().role());
            // Transport is refused with IllegalStateException, not IOException, and the message
            // names the leader.
            IllegalStateException refused = assertThrows(IllegalStateException.class, manager::startPlayback);
            assertTrue(refused.getMessage().contains("Following Stage Left"));
            await("transport", () -> manager.getTransportState() == com.js.uremote.transport.TransportState.STOPPED);
        }
    }

    @Test
    void aRefreshAfterResumeFindsTheDeviceAgainAndReconnects() throws Exception {
        try (UTrackStandIn device = new UTrackStandIn(IP, "Resumed", MAC, 1, "OFF");
             DeviceManager manager = new DeviceManager("lo")) {
            manager.start();
            manager.connect(named(manager, "Resumed"));
            URemoteConnection before = manager.getRemoteConnection();
            manager.refreshAfterResume();
            // refreshAfterResume keeps the manager running but replaces the session, so a new
            // connected object must appear and the old one must be closed.
            await("reconnected", () -> manager.getRemoteConnection() != null
                    && manager.getRemoteConnection() != before && manager.getRemoteConnection().isConnected());
            assertTrue(manager.isRunning());
            assertFalse(before.isConnected());
        }
    }

    @Test
    void captureModeFindsTheDeviceFromItsAnnouncement() throws Exception {
        DeviceRegistry registry = new DeviceRegistry();
        // Overriding vnm to report zero replies leaves captured announcements as the only way the
        // device can be found.
        DeviceManager.DiscoveryActions noVnmReplies = new DeviceManager.DiscoveryActions() {
            @Override public int vnm(NetworkInterface candidate, DeviceRegistry ignored) { return 0; }
        };
        try (UTrackStandIn device = new UTrackStandIn(IP, "Captured", MAC, 1, "OFF");
             DeviceManager manager = new DeviceManager("lo", registry, PlatformNetwork.networkInterfaceProvider(),
                     PlatformNetwork.packetCapture(), URemoteConnection::new, noVnmReplies, 1000,
                     DiscoverySettings.Mode.UDP_AND_CAPTURE)) {
            manager.start();
            DeviceRecord found = named(manager, "Captured");
            assertEquals(MAC, found.getMacAddress());
            assertEquals(IP, found.getIpAddress());
            await("capture selects lo", () -> manager.getNetworkInterface() != null);
            assertTrue(registry.getDevices().contains(found));
        }
    }
}

package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {
    static final String IP = "127.0.0.2";
    static final String MAC = "02:00:00:00:00:02";
    UTrackStandIn device;
    final DeviceManager manager = new DeviceManager("lo");

    @AfterEach
    void stop() throws IOException {
        manager.close();
        if (device != null) device.close();
    }

    @Test
    void connectsReadsTheSettingsAndDisconnects() throws Exception {
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
        DeviceRecord record = new DeviceRecord("Stage", MAC, IP);
        manager.connect(record);
        assertTrue(manager.getRemoteConnection().isConnected());
        assertSame(record, manager.getConnectionTarget());
        // Settings arrive after connect returns, so the test waits until a firmware version is set
        // before reading the other fields.
        await("settings", () -> manager.getDeviceSettings().firmwareVersion() != null);
        assertEquals("4012", manager.getDeviceSettings().firmwareVersion());
        assertEquals(48000, manager.getDeviceSettings().recordingSampleRateHz());
        assertEquals(ClockSource.INTERNAL, manager.getDeviceSettings().clockSource());
        manager.disconnect();
        assertNull(manager.getRemoteConnection());
        assertNull(manager.getConnectionTarget());
        assertFalse(manager.isConnecting());
        // Once disconnected, transport commands fail with IOException instead of being dropped.
        assertThrows(IOException.class, manager::startPlayback);
    }

    @Test
    void aRegistrationReplyOfTheWrongSizeIsRetriedThenFails() throws Exception {
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
        device.setRegisterReplyLength(100);
        AtomicInteger sessions = new AtomicInteger();
        // This constructor takes a session factory, so the test can count how many sessions the
        // manager opens for one connect call.
        try (DeviceManager counting = new DeviceManager("lo", new DeviceRegistry(),
                com.js.uremote.platform.PlatformNetwork.networkInterfaceProvider(),
                com.js.uremote.platform.PlatformNetwork.packetCapture(), found -> {
                    sessions.incrementAndGet();
                    return new URemoteConnection(found);
                })) {
            IOException failure = assertThrows(IOException.class,
                    () -> counting.connect(new DeviceRecord("Stage", MAC, IP)));
            assertTrue(failure.getMessage().contains("REGISTER_APP kreeg geen 112-byte"), failure.getMessage());
            // Three sessions means the first attempt plus two retries, after which connect gives
            // up and keeps no connection.
            assertEquals(3, sessions.get());
            assertNull(counting.getRemoteConnection());
        }
    }

    @Test
    void aLostConnectionIsRestoredWhenTheDeviceComesBack() throws Exception {
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
        manager.start();
        await("discovery", () -> manager.getDevices().stream().anyMatch(found -> "Stage".equals(found.getName())));
        manager.connect(manager.getDevices().iterator().next());
        URemoteConnection first = manager.getRemoteConnection();
        device.close();
        await("recovery starts", manager::isReconnecting);
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
        // The connection must be a new object, not the old one revived, and it must be live before
        // recovery is reported as finished.
        await("reconnected", () -> manager.getRemoteConnection() != first
                && manager.getRemoteConnection() != null && manager.getRemoteConnection().isConnected());
        await("recovery ends", () -> !manager.isReconnecting());
    }

    @Test
    void aRefusingControlGuardStopsConnecting() throws Exception {
        device = new UTrackStandIn(IP, "Stage", MAC, 1, "OFF");
        // A guard that throws stops connect before a session is kept, and its message reaches the
        // caller unchanged.
        manager.setControlGuard(() -> {
            throw new IOException("Another app controls this uTrack");
        });
        IOException refused = assertThrows(IOException.class, () -> manager.connect(new DeviceRecord("Stage", MAC, IP)));
        assertEquals("Another app controls this uTrack", refused.getMessage());
        assertNull(manager.getRemoteConnection());
        // After a refusal, controlAllowed stays false until something clears it.
        assertFalse(manager.controlAllowed());
    }
}

/*
 * Tests DeviceManager's auto-connect against a UTrackStandIn on a loopback address, with
 * preferences kept in a temporary file. One manager connects by hand and records the device; a
 * second manager reading the same file connects by itself. The test then checks that a manual
 * disconnect, turning auto-connect off and forgetting the device each stop it. A second test
 * covers preference files that cannot be read or written and the order configuration needs.
 */
package com.js.uremote.device;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.UTrackStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class AutoConnectTest {
    static final String IP = "127.0.0.4";
    static final String MAC = "02:00:00:00:00:04";

    @TempDir
    Path folder;

    static boolean connected(DeviceManager manager) {
        // getRemoteConnection can be null before any connection, so it is checked first.
        return manager.getRemoteConnection() != null && manager.getRemoteConnection().isConnected();
    }

    @Test
    void aManuallyConnectedDeviceIsConnectedByItselfNextTime() throws Exception {
        Path file = folder.resolve("uremote.prefs");
        try (UTrackStandIn device = new UTrackStandIn(IP, "Known", MAC, 1, "OFF")) {
            try (DeviceManager first = new DeviceManager("lo")) {
                first.configureAutoConnect(file);
                first.start();
                first.connect(DiscoveryTest.named(first, "Known"));
                assertEquals(List.of(new ConnectionPreferences.KnownDevice(MAC, "Known", DeviceType.UTRACK24)),
                        first.connectionPreferences().knownDevices());
            }
            // After the first manager is closed, the file holds the device's MAC, so the known
            // device was written out.
            assertTrue(Files.readString(file).contains(MAC));

            try (DeviceManager next = new DeviceManager("lo")) {
                next.configureAutoConnect(file);
                next.start();
                await("auto-connect", () -> connected(next));
                next.disconnectManually();
                // Only waiting can show that no connection is made, so each negative check sleeps
                // two seconds first.
                Thread.sleep(2000);
                assertFalse(connected(next), "a manual disconnect stops auto-connect");
                next.setAutoConnect(true);
                await("auto-connect after turning it on", () -> connected(next));

                next.setAutoConnect(false);
                next.disconnect();
                Thread.sleep(2000);
                assertFalse(connected(next), "auto-connect is off");
                next.forgetDevice(MAC);
                next.setAutoConnect(true);
                Thread.sleep(2000);
                assertFalse(connected(next), "a forgotten device is not connected by itself");
                assertEquals(List.of(), next.connectionPreferences().knownDevices());
            }
        }
    }

    @Test
    void preferencesThatCannotBeReadOrWrittenFail() throws IOException {
        DeviceManager manager = new DeviceManager("lo");
        // Before configureAutoConnect has run, reading the preferences throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, manager::connectionPreferences);
        // A directory cannot be read as a preferences file, which gives UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> manager.configureAutoConnect(folder));
        // A file under a missing folder reads as empty, with auto-connect on, but saving to it
        // throws IOException and leaves the setting unchanged.
        manager.configureAutoConnect(folder.resolve("missing/uremote.prefs"));
        assertTrue(manager.connectionPreferences().autoConnect(), "a missing file is an empty one");
        assertThrows(IOException.class, () -> manager.setAutoConnect(false));
        assertTrue(manager.connectionPreferences().autoConnect());
        // Once a file is configured, a second configure call throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.configureAutoConnect(folder.resolve("other")));
    }
}

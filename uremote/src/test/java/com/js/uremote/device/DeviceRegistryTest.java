/*
 * Tests how DeviceRegistry merges and expires records, confirms identity and filters peer MACs,
 * and how NameDiscoveryQueue times its retries. The registry keeps one record per device and ties
 * MAC-only and IP-only records together when both become known. Listener events show each step: an
 * add, a merge reported as removed plus updated, and expiry. The queue test measures real
 * wall-clock gaps between lookups, so its bounds include slack.
 */
package com.js.uremote.device;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class DeviceRegistryTest {
    static final String MAC = "02:00:00:00:00:0A";
    static final String IP = "127.0.0.10";

    @Test
    void aMacOnlyAndAnIpOnlyRecordMergeWhenTheyMeet() {
        DeviceRegistry registry = new DeviceRegistry();
        List<String> events = new ArrayList<>();
        registry.addListener(new DeviceRegistryListener() {
            @Override public void deviceAdded(DeviceRecord device) { events.add("added"); }
            @Override public void deviceUpdated(DeviceRecord device) { events.add("updated"); }
            @Override public void deviceRemoved(DeviceRecord device) { events.add("removed"); }
        });
        // The lowercase MAC comes back in uppercase below, so the registry normalises MACs on
        // input.
        registry.setNameForMac(MAC.toLowerCase(), "Stage");
        DeviceRecord byIp = registry.seenIp(IP);
        DeviceRecord merged = registry.updateIp(MAC, IP);
        assertSame(byIp, merged);
        assertEquals(List.of(merged), List.copyOf(registry.getDevices()));
        assertEquals("Stage", merged.getName());
        assertEquals(MAC, merged.getMacAddress());
        // Expected sequence: a MAC-only record is added, then an IP-only record, then the MAC-only
        // one is removed and the IP record is updated as the merged result.
        assertEquals(List.of("added", "added", "removed", "updated"), events,
                "the merged MAC-only record is reported removed");
        assertSame(merged, registry.updateIp(MAC, IP));
        assertEquals(4, events.size(), "an unchanged reply is no update");

        // With a 20,000 ms lifetime the fresh record survives at the current time, and is removed
        // 20,001 ms later.
        assertEquals(List.of(), registry.removeExpired(System.currentTimeMillis(), 20_000));
        assertEquals(List.of(merged), registry.removeExpired(System.currentTimeMillis() + 20_001, 20_000));
        assertEquals("removed", events.get(4));
        assertTrue(registry.getDevices().isEmpty());
    }

    @Test
    void identityIsConfirmedOnlyForTheCurrentRecordAndItsOwnMac() {
        DeviceRegistry registry = new DeviceRegistry();
        DeviceRecord record = registry.seenIp(IP);
        // The first MAC reported for a live IP record is accepted and the type is set along with
        // it.
        assertTrue(registry.confirmIdentityIfCurrent(record, MAC, DeviceType.UTRACK24));
        assertEquals(DeviceType.UTRACK24, record.getDeviceType());
        // A record that already holds a MAC refuses a different one.
        assertFalse(registry.confirmIdentityIfCurrent(record, "02:00:00:00:00:0B", DeviceType.UTRACK24));
        DeviceRecord other = registry.seenIp("127.0.0.11");
        assertFalse(registry.confirmIdentityIfCurrent(other, MAC, DeviceType.UTRACK24),
                "a MAC held by another live IP is not taken over");
        // After clear, the old record is no longer current, so confirmations and renames on it
        // fail. setNameIfCurrent signals this with null.
        registry.clear();
        assertFalse(registry.confirmIdentityIfCurrent(record, MAC, DeviceType.UTRACK24));
        assertNull(registry.setNameIfCurrent(record, "Gone"));

        DeviceRecord known = registry.setNameForMac(MAC, "Stage");
        List<DeviceRecord> removed = new ArrayList<>();
        registry.addListener(new DeviceRegistryListener() {
            @Override public void deviceAdded(DeviceRecord device) { }
            @Override public void deviceUpdated(DeviceRecord device) { }
            @Override public void deviceRemoved(DeviceRecord device) { removed.add(device); }
        });
        DeviceRecord fresh = registry.seenIp(IP);
        // Leading space and lowercase are normalised. The fresh IP record takes the name stored
        // for that MAC, and the MAC-only record is reported removed.
        assertTrue(registry.confirmIdentityIfCurrent(fresh, " " + MAC.toLowerCase(), DeviceType.UTRACK24));
        assertEquals("Stage", fresh.getName());
        assertEquals(MAC, fresh.getMacAddress());
        assertEquals(List.of(known), removed, "the record whose MAC was taken over is reported removed");
    }

    @Test
    void peerMacsMustBeUnicast() {
        DeviceRegistry registry = new DeviceRegistry();
        // 03 has the group bit set and all-zero is not a device address, so neither is stored.
        registry.observePeerMac(IP, "03:00:00:00:00:01");
        registry.observePeerMac(IP, "00:00:00:00:00:00");
        assertTrue(registry.observedPeerMac(IP).isEmpty());
        registry.observePeerMac(IP, MAC.toLowerCase());
        assertEquals(MAC, registry.observedPeerMac(IP).orElseThrow());
    }

    @Test
    void nameDiscoveryRetriesWithADoublingCappedDelayUntilNamed() throws Exception {
        DeviceRecord device = new DeviceRecord(null, MAC, IP);
        List<Long> calls = new CopyOnWriteArrayList<>();
        // Lookups start 100 ms apart, double each retry and are capped at 250 ms. The resolver
        // always returns the same record, so the test can end the retries by naming it.
        try (NameDiscoveryQueue queue = new NameDiscoveryQueue(ip -> device,
                found -> calls.add(System.nanoTime() / 1_000_000), 100, 250)) {
            queue.request(device);
            // A second request for a device already queued does not start a second retry chain.
            queue.request(device);
            // In 700 ms the expected calls fall near 0, 100, 300 and 550 ms, which gives at least
            // four calls.
            Thread.sleep(700);
            device.setName("Stage");
            Thread.sleep(400);
            int named = calls.size();
            assertTrue(named >= 4, "calls: " + named);
            assertTrue(calls.get(1) - calls.get(0) >= 95);
            assertTrue(calls.get(2) - calls.get(1) >= 195);
            long capped = calls.get(3) - calls.get(2);
            // The upper bound allows for scheduling delay while still failing if the doubling went
            // past the cap to 400 ms.
            assertTrue(capped >= 245 && capped < 390, "capped delay: " + capped);
            Thread.sleep(400);
            assertEquals(named, calls.size(), "a named device is not asked again");
            queue.refreshSync(device);
            Thread.sleep(100);
            // refreshSync does nothing here, because the record's type is not UTRACK24.
            assertEquals(named, calls.size(), "only a uTrack24's sync is refreshed");
            device.setDeviceType(DeviceType.UTRACK24);
            queue.refreshSync(device);
            Thread.sleep(500);
            assertEquals(named + 1, calls.size(), "a refresh runs once");
        }
    }
}

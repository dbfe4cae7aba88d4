/*
 * Keeps the set of known device records, finds them by MAC or IP, and merges two records once a
 * MAC and an IP turn out to belong to the same device. One lock guards both the record set and a
 * short-lived map from IP to the MAC last observed for it. Every mutator decides under that lock
 * whether a record was added, updated or removed, and calls listeners only after releasing it, so
 * callbacks may call back into the registry. Expiry is driven by lastNetworkSeenMillis, so edits
 * to name or type do not keep a silent device alive.
 */
package com.js.uremote.device;

import com.js.uremote.logging.CallbackFailureLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe registry of discovered and persisted devices.
 *
 * <p>MAC addresses are the primary identity. Records without a MAC address
 * can still be found via IP and are merged as soon as we learn their MAC
 * address.
 */
public final class DeviceRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRegistry.class);

    /**
     * Guards devices and peerMacs; listeners are kept outside it.
     */
    private final Object lock = new Object();
    /**
     * DeviceRecord does not override equals, so membership is by object identity; insertion order
     * fixes the order of getDevices and printDevices.
     */
    private final Set<DeviceRecord> devices = new LinkedHashSet<>();

    /** Laatst uit een device-communicatie afgeleide MAC, nooit IP-genealogie. */
    private record PeerMac(String mac, long observedAt) {}
    /**
     * Keyed by the trimmed IP; an entry is replaced on every observation.
     */
    private final Map<String, PeerMac> peerMacs = new HashMap<>();
    private static final long PEER_MAC_MAX_AGE_NANOS =
            TimeUnit.SECONDS.toNanos(60);

    /** Remembers the MAC last observed for a peer IP. */
    public void observePeerMac(String ipAddress, String macAddress) {
        if (ipAddress == null || ipAddress.isBlank()
                || macAddress == null || !macAddress.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) return;
        String mac = normalizeMac(macAddress);
        // Skips the all-zero MAC and group addresses, for example "01:..." has 1 & 1 = 1 and is
        // dropped.
        if (mac.equals("00:00:00:00:00:00")
                || (Integer.parseInt(mac.substring(0, 2), 16) & 1) != 0) return;
        synchronized (lock) {
            String ip = normalizeIp(ipAddress);
            // Timestamped with nanoTime so that wall-clock changes do not affect its age.
            peerMacs.put(ip, new PeerMac(mac, System.nanoTime()));
        }
    }

    public Optional<String> observedPeerMac(String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) return Optional.empty();
        synchronized (lock) {
            PeerMac mac = peerMacs.get(normalizeIp(ipAddress));
            // An entry older than 60 s reads as empty but stays in the map until removeExpired
            // finds no record for its IP.
            return mac == null
                    || System.nanoTime() - mac.observedAt() > PEER_MAC_MAX_AGE_NANOS
                    ? Optional.empty() : Optional.of(mac.mac());
        }
    }

    /**
     * Copy-on-write lets the fire methods iterate without the lock while listeners are added or
     * removed.
     */
    private final List<DeviceRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public DeviceRecord seenIp(String ipAddress) {
        String normalizedIp = normalizeIp(ipAddress);
        DeviceRecord record;
        synchronized (lock) {
            // An IP that is already known is marked seen and returned without an event.
            DeviceRecord existing = findByIpInternal(normalizedIp);
            if (existing != null) {
                existing.touch();
                existing.networkSeen();
                return existing;
            }
            record = new DeviceRecord(null, null, normalizedIp);
            devices.add(record);
        }
        // Fired after the lock is released, as in every mutator here.
        fireDeviceAdded(record);
        return record;
    }

    public DeviceRecord observeMac(String macAddress) {
        String normalizedMac = normalizeMac(macAddress);
        DeviceRecord record;
        synchronized (lock) {
            DeviceRecord existing = findByMacInternal(normalizedMac);
            if (existing != null) {
                existing.touch();
                existing.networkSeen();
                return existing;
            }
            record = new DeviceRecord(null, normalizedMac, null);
            devices.add(record);
        }
        fireDeviceAdded(record);
        return record;
    }

    public DeviceRecord updateIp(String macAddress, String ipAddress) {
        String normalizedMac = normalizeMac(macAddress);
        String normalizedIp = normalizeIp(ipAddress);

        DeviceRecord result;
        DeviceRecord merged = null;
        Change change = Change.NONE;

        synchronized (lock) {
            DeviceRecord byMac = findByMacInternal(normalizedMac);
            DeviceRecord byIp = findByIpInternal(normalizedIp);

            // One record already holds both the MAC and the IP.
            if (byMac != null && byMac == byIp) {
                boolean macChanged = !Objects.equals(byMac.getMacAddress(), normalizedMac);
                boolean ipChanged = !Objects.equals(byMac.getIpAddress(), normalizedIp);
                byMac.setMacAddress(normalizedMac);
                byMac.setIpAddress(normalizedIp);
                byMac.touch();
                result = byMac;
                change = (macChanged || ipChanged) ? Change.UPDATED : Change.NONE;
            } else if (byMac != null && byIp != null) {
                byIp.mergeFrom(byMac);
                byIp.setMacAddress(normalizedMac);
                byIp.setIpAddress(normalizedIp);
                devices.remove(byMac);
                merged = byMac;
                byIp.touch();
                result = byIp;
                change = Change.UPDATED;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(Locale.ROOT,
                            "Device records merged: %s -> %s", normalizedMac, normalizedIp));
                }
            } else if (byIp != null) {
                boolean changed = !Objects.equals(byIp.getMacAddress(), normalizedMac);
                byIp.setMacAddress(normalizedMac);
                byIp.setIpAddress(normalizedIp);
                byIp.touch();
                result = byIp;
                change = changed ? Change.UPDATED : Change.NONE;
                if (changed && LOG.isDebugEnabled()) {
                    LOG.debug(String.format(Locale.ROOT,
                            "Device linked: %s -> %s", normalizedMac, normalizedIp));
                }
            } else if (byMac != null) {
                boolean changed = !Objects.equals(byMac.getIpAddress(), normalizedIp);
                byMac.setIpAddress(normalizedIp);
                byMac.touch();
                result = byMac;
                change = changed ? Change.UPDATED : Change.NONE;
                if (changed && LOG.isDebugEnabled()) {
                    LOG.debug(String.format(Locale.ROOT,
                            "Device linked: %s -> %s", normalizedMac, normalizedIp));
                }
            } else {
                result = new DeviceRecord(null, normalizedMac, normalizedIp);
                devices.add(result);
                change = Change.ADDED;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(Locale.ROOT,
                            "Device discovered: %s -> %s", normalizedMac, normalizedIp));
                }
            }
        }

        // Done in every case, including when nothing changed, so expiry sees the traffic.
        result.networkSeen();
        // The removal event comes before the update so listeners drop the absorbed record first.
        if (merged != null) fireDeviceRemoved(merged);
        if (change == Change.ADDED) {
            fireDeviceAdded(result);
        } else if (change == Change.UPDATED) {
            fireDeviceUpdated(result);
        }

        return result;
    }

    public boolean containsMac(String macAddress) {
        String normalizedMac = normalizeMac(macAddress);
        synchronized (lock) {
            return findByMacInternal(normalizedMac) != null;
        }
    }

    public DeviceRecord getByMac(String macAddress) {
        String normalizedMac = normalizeMac(macAddress);
        synchronized (lock) {
            return findByMacInternal(normalizedMac);
        }
    }

    public DeviceRecord getByIp(String ipAddress) {
        String normalizedIp = normalizeIp(ipAddress);
        synchronized (lock) {
            return findByIpInternal(normalizedIp);
        }
    }

    /** Applies a name only if this exact IP record still exists. */
    public DeviceRecord setNameIfCurrent(DeviceRecord record, String name) {
        synchronized (lock) {
            // The record must still be the one found under its own IP; a record replaced or
            // removed in the meantime gets no name.
            if (record == null || findByIpInternal(record.getIpAddress()) != record) return null;
            record.setName(name);
        }
        fireDeviceUpdated(record);
        return record;
    }

    /** Atomically binds a live identity reply only if the IP still matches. */
    public boolean confirmIdentityIfCurrent(DeviceRecord record, String macAddress,
                                            DeviceType deviceType) {
        DeviceRecord merged = null;
        synchronized (lock) {
            if (record == null || findByIpInternal(record.getIpAddress()) != record) return false;
            String normalizedMac = normalizeMac(macAddress);
            // A record already bound to a different MAC is left alone.
            if (record.getMacAddress() != null
                    && !normalizedMac.equals(record.getMacAddress())) return false;
            DeviceRecord byMac = findByMacInternal(normalizedMac);
            if (byMac != null && byMac != record) {
                // Do not take over an identity held by another currently live IP.
                if (byMac.getIpAddress() != null
                        && isNetworkCurrent(byMac)) return false;
                // Keep what was learned under the other record.
                record.mergeFrom(byMac);
                devices.remove(byMac);
                merged = byMac;
            }
            // Stored through setMacAddress, which trims and uppercases it.
            record.setMacAddress(macAddress);
            record.setDeviceType(deviceType);
            record.networkSeen();
        }
        if (merged != null) fireDeviceRemoved(merged);
        fireDeviceUpdated(record);
        return true;
    }

    /**
     * True when any record with an IP other than the given one has had network traffic within the
     * device timeout.
     */
    boolean hasOtherLiveIp(String ipAddress) {
        synchronized (lock) {
            return devices.stream().anyMatch(device ->
                    device.getIpAddress() != null
                            && !Objects.equals(ipAddress, device.getIpAddress())
                            && isNetworkCurrent(device));
        }
    }

    static boolean isNetworkCurrent(DeviceRecord device) {
        return System.currentTimeMillis() - device.lastNetworkSeenMillis()
                <= DiscoverySettings.DEVICE_TIMEOUT_MILLIS;
    }

    /**
     * Creates a MAC-only record when the MAC is unknown; otherwise only an actual name change is
     * reported as an update.
     */
    public DeviceRecord setNameForMac(String macAddress, String name) {
        String normalizedMac = normalizeMac(macAddress);
        DeviceRecord record;
        Change change;
        synchronized (lock) {
            DeviceRecord existing = findByMacInternal(normalizedMac);
            if (existing == null) {
                existing = new DeviceRecord(name, normalizedMac, null);
                devices.add(existing);
                change = Change.ADDED;
            } else {
                change = !Objects.equals(existing.getName(), name) ? Change.UPDATED : Change.NONE;
                existing.setName(name);
            }

            existing.touch();
            record = existing;
        }
        fireChange(change, record);
        return record;
    }

    public DeviceRecord setNameForIp(String ipAddress, String name) {
        String normalizedIp = normalizeIp(ipAddress);
        DeviceRecord record;
        Change change;
        synchronized (lock) {
            DeviceRecord existing = findByIpInternal(normalizedIp);
            if (existing == null) {
                existing = new DeviceRecord(name, null, normalizedIp);
                devices.add(existing);
                change = Change.ADDED;
            } else {
                change = !Objects.equals(existing.getName(), name) ? Change.UPDATED : Change.NONE;
                existing.setName(name);
            }

            existing.touch();
            record = existing;
        }
        fireChange(change, record);
        return record;
    }

    /**
     * The null check runs before the lock, so a null type changes nothing. setDeviceType also
     * refreshes lastSeenMillis when the type is unchanged.
     */
    public DeviceRecord setDeviceTypeForIp(String ipAddress, DeviceType deviceType) {
        String normalizedIp = normalizeIp(ipAddress);
        Objects.requireNonNull(deviceType, "device type");

        DeviceRecord record;
        Change change;
        synchronized (lock) {
            record = findByIpInternal(normalizedIp);
            if (record == null) {
                record = new DeviceRecord(null, null, normalizedIp);
                devices.add(record);
                change = Change.ADDED;
            } else {
                change = record.getDeviceType() != deviceType ? Change.UPDATED : Change.NONE;
            }
            record.setDeviceType(deviceType);
        }
        fireChange(change, record);
        return record;
    }

    public DeviceRecord setDeviceTypeForMac(String macAddress, DeviceType deviceType) {
        String normalizedMac = normalizeMac(macAddress);
        Objects.requireNonNull(deviceType, "device type");

        DeviceRecord record;
        Change change;
        synchronized (lock) {
            record = findByMacInternal(normalizedMac);
            if (record == null) {
                record = new DeviceRecord(null, normalizedMac, null);
                devices.add(record);
                change = Change.ADDED;
            } else {
                change = record.getDeviceType() != deviceType ? Change.UPDATED : Change.NONE;
            }
            record.setDeviceType(deviceType);
        }
        fireChange(change, record);
        return record;
    }

    public Collection<DeviceRecord> getDevices() {
        synchronized (lock) {
            // An immutable snapshot; later registry changes do not show in it.
            return List.copyOf(devices);
        }
    }

    /** Remove devices that have not had real network activity for too long. */
    public List<DeviceRecord> removeExpired(long nowMillis, long maxAgeMillis) {
        List<DeviceRecord> removed = new ArrayList<>();
        synchronized (lock) {
            devices.removeIf(device -> {
                // With now 100000, max age 30000 and last traffic at 60000, the age is 40000,
                // which is over 30000, so the record is removed.
                boolean expired = nowMillis - device.lastNetworkSeenMillis() > maxAgeMillis;
                if (expired) removed.add(device);
                return expired;
            });
            // Peer MACs whose IP no longer has a record are dropped after expired records are
            // gone.
            peerMacs.keySet().removeIf(ip -> findByIpInternal(ip) == null);
        }
        removed.forEach(this::fireDeviceRemoved);
        return removed;
    }

    /** Remove all devices and observed peer MACs. */
    public void clear() {
        List<DeviceRecord> removed;
        synchronized (lock) {
            // Copied before clearing so each removed record can still be reported.
            removed = List.copyOf(devices);
            devices.clear();
            peerMacs.clear();
        }
        removed.forEach(this::fireDeviceRemoved);
    }

    /** Notify listeners that a device disappeared. */
    private void fireDeviceRemoved(DeviceRecord device) {
        for (DeviceRegistryListener listener : listeners) {
            try {
                // A failing listener is logged and does not stop the others.
                listener.deviceRemoved(device);
            } catch (RuntimeException exception) {
                CallbackFailureLogger.log(LOG, "Device removal callback failed", exception);
            }
        }
    }

    public void printDevices() {
        final List<DeviceRecord> snapshot;
        synchronized (lock) {
            // Copied under the lock so logging happens without holding it.
            snapshot = new ArrayList<>(devices);
        }

        if (LOG.isDebugEnabled()) LOG.debug("=== Discovered devices ===");

        if (snapshot.isEmpty()) {
            if (LOG.isDebugEnabled()) LOG.debug("No devices.");
            return;
        }

        for (DeviceRecord device : snapshot) {
            if (LOG.isDebugEnabled()) LOG.debug(String.format(
                    Locale.ROOT,
                    "Name: %-20s IP: %-15s MAC: %s",
                    valueOrDash(device.getName()),
                    valueOrDash(device.getIpAddress()),
                    valueOrDash(device.getMacAddress())
            ));
        }
    }

    private DeviceRecord findByMacInternal(String normalizedMac) {
        for (DeviceRecord device : devices) {
            // Stored MACs are normalized again before comparing; the scan is linear and returns
            // the first match.
            String deviceMac = normalizeMacNullable(device.getMacAddress());
            if (normalizedMac.equals(deviceMac)) {
                return device;
            }
        }
        return null;
    }

    private DeviceRecord findByIpInternal(String normalizedIp) {
        for (DeviceRecord device : devices) {
            if (normalizedIp.equals(device.getIpAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Only trims and uppercases; the format is not checked, and blank or null input throws.
     */
    private static String normalizeMac(String macAddress) {
        if (macAddress == null || macAddress.isBlank()) {
            throw new IllegalArgumentException("macAddress mag niet leeg zijn");
        }

        return macAddress.trim().toUpperCase();
    }

    private static String normalizeMacNullable(String macAddress) {
        if (macAddress == null || macAddress.isBlank()) {
            return null;
        }

        return macAddress.trim().toUpperCase();
    }

    /**
     * Only trims; different spellings of the same address are treated as different IPs.
     */
    private static String normalizeIp(String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) {
            throw new IllegalArgumentException("ipAddress mag niet leeg zijn");
        }

        return ipAddress.trim();
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    public void addListener(DeviceRegistryListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceRegistryListener listener) {
        listeners.remove(listener);
    }

    private enum Change {
        NONE,
        ADDED,
        UPDATED
    }

    private void fireDeviceAdded(DeviceRecord device) {
        for (DeviceRegistryListener listener : listeners) {
            try {
                listener.deviceAdded(device);
            } catch (Exception e) {
                CallbackFailureLogger.log(
                        LOG,
                        "DeviceRegistry listener error in deviceAdded",
                        e
                );
            }
        }
    }

    private void fireDeviceUpdated(DeviceRecord device) {
        for (DeviceRegistryListener listener : listeners) {
            try {
                listener.deviceUpdated(device);
            } catch (Exception e) {
                CallbackFailureLogger.log(
                        LOG,
                        "DeviceRegistry listener error in deviceUpdated",
                        e
                );
            }
        }
    }

    /**
     * NONE fires nothing.
     */
    private void fireChange(Change change, DeviceRecord device) {
        if (change == Change.ADDED) {
            fireDeviceAdded(device);
        } else if (change == Change.UPDATED) {
            fireDeviceUpdated(device);
        }
    }
}

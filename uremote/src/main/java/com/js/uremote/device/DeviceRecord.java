/*
 * Holds one device's name, MAC, IP, type and sync status, together with two timestamps.
 * lastSeenMillis moves on construction and on every setter, while lastNetworkSeenMillis moves only
 * through networkSeen. Name, MAC and IP are trimmed, blanks become null, and the MAC is
 * uppercased, so lookups can compare the stored strings directly. The fields are volatile for
 * readers on other threads, but only the two sync updates are synchronized.
 */
package com.js.uremote.device;

import java.util.Objects;

/**
 * A discovered/loaded device and its currently known identity.
 *
 * <p>A device is primarily identified by MAC address. The IP address is also
 * retained so records can be matched and merged when their MAC address is
 * learned later.
 */
public final class DeviceRecord {

    private volatile DeviceType deviceType = DeviceType.UNKNOWN;

    /** Laatst bekende synchronisatiestatus van deze device. */
    private volatile SyncStatus syncStatus = SyncStatus.unknown();

    public SyncStatus getSyncStatus() {
        // Records of any other type always report an unknown status, whatever has been stored.
        return deviceType == DeviceType.UTRACK24 ? syncStatus : SyncStatus.unknown();
    }

    /**
     * The new status is derived from the current one; synchronized so that two concurrent updates
     * cannot overwrite each other.
     */
    public synchronized void updateSyncMembership(SyncStatus status) {
        syncStatus = syncStatus.withMembership(status);
    }

    public synchronized void updateSyncPresence(String value) {
        syncStatus = syncStatus.withRawStatus(value);
    }

    private volatile String name;
    private volatile String macAddress;
    private volatile String ipAddress;
    private volatile long lastSeenMillis;

    /** The latest time this device produced live traffic. */
    private volatile long lastNetworkSeenMillis = System.currentTimeMillis();

    public DeviceRecord() {
        touch();
    }

    public DeviceRecord(String name, String macAddress, String ipAddress) {
        this.name = normalizeNullable(name);
        this.macAddress = normalizeMacNullable(macAddress);
        this.ipAddress = normalizeNullable(ipAddress);
        touch();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public DeviceCapabilities getCapabilities() {
        return deviceType.getCapabilities();
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = Objects.requireNonNull(deviceType, "device type");
        touch();
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long lastSeenMillis() {
        return lastSeenMillis;
    }

    public void setName(String name) {
        this.name = normalizeNullable(name);
        touch();
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = normalizeMacNullable(macAddress);
        touch();
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = normalizeNullable(ipAddress);
        touch();
    }

    public long lastNetworkSeenMillis() {
        return lastNetworkSeenMillis;
    }

    public void networkSeen() {
        lastNetworkSeenMillis = System.currentTimeMillis();
    }

    public void touch() {
        this.lastSeenMillis = System.currentTimeMillis();
    }

    /**
     * Only blank or UNKNOWN fields are filled from the other record, and both timestamps keep the
     * later value. Sync status is not copied.
     */
    public void mergeFrom(DeviceRecord other) {
        if (other == null || other == this) {
            return;
        }

        if (isBlank(name) && !isBlank(other.name)) this.name = other.name;
        // Re-normalized so a merged MAC is stored in the same uppercase form as one set directly.
        if (isBlank(macAddress) && !isBlank(other.macAddress)) this.macAddress = normalizeMacNullable(other.macAddress);
        if (isBlank(ipAddress) && !isBlank(other.ipAddress)) this.ipAddress = other.ipAddress;
        if (deviceType == DeviceType.UNKNOWN && other.deviceType != DeviceType.UNKNOWN) {
            deviceType = other.deviceType;
        }
        this.lastSeenMillis = Math.max(this.lastSeenMillis, other.lastSeenMillis);
        this.lastNetworkSeenMillis = Math.max(this.lastNetworkSeenMillis, other.lastNetworkSeenMillis);
    }

    /**
     * For example " aa:bb " becomes "AA:BB", and "   " becomes null.
     */
    private static String normalizeMacNullable(String value) {
        String normalized = normalizeNullable(value);
        return normalized == null ? null : normalized.toUpperCase();
    }

    private static String normalizeNullable(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}

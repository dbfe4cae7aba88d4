/*
 * Holds a device's name, MAC address and IP address, any of which may be null. The with-methods
 * return copies with one field replaced, and the display methods show placeholder text when the
 * name or IP is null or blank.
 */
package com.js.base.remote.device;

public record DiscoveredDevice(String name, String macAddress, String ipAddress) {
    public DiscoveredDevice withName(String name) {
        return new DiscoveredDevice(name, macAddress, ipAddress);
    }

    public DiscoveredDevice withIpAddress(String ipAddress) {
        return new DiscoveredDevice(name, macAddress, ipAddress);
    }

    public String displayName() {
        return name == null || name.isBlank() ? "<naam nog onbekend>" : name;
    }

    public String displayIpAddress() {
        return ipAddress == null || ipAddress.isBlank() ? "<IP nog onbekend>" : ipAddress;
    }

    @Override
    public String toString() {
        return "%s - %s - %s".formatted(displayName(), displayIpAddress(), macAddress);
    }
}

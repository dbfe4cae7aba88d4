/*
 * Checks an IP string against every address of every local network interface, comparing the exact
 * host-address text with the trimmed input. A blank input, or a failure while listing the
 * interfaces, gives false.
 */
package com.js.uremote.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class LocalNetworkIdentity {
    private LocalNetworkIdentity() { }

    /** Whether the address belongs to one of this machine's own interfaces. */
    public static boolean isLocalAddress(String ipAddress) {
        if (ipAddress == null || ipAddress.isBlank()) return false;
        try {
            for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(candidate.getInetAddresses())) {
                    // This is a text comparison, so a differently written form of the same address
                    // does not match.
                    if (address.getHostAddress().equals(ipAddress.trim())) return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}

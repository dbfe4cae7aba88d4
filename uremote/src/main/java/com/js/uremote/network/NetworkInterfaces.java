package com.js.uremote.network;

import java.net.NetworkInterface;
import java.util.stream.Collectors;

public final class NetworkInterfaces {
    private NetworkInterfaces() { }

    /** The interface's name and its addresses with their prefixes, for logs. */
    public static String describe(NetworkInterface candidate) {
        return candidate.getName() + " [" + candidate.getInterfaceAddresses().stream()
                .map(address -> address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength())
                .collect(Collectors.joining(", ")) + "]";
    }
}

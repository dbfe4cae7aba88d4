/*
 * Sends a single announcement request as a broadcast from the interface's IPv4 address to the
 * discovery port and then closes the socket. Any announcements that come back are not read here.
 */
package com.js.uremote.network;

import com.js.uremote.copperlan.CopperLanHandshake;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/** The one-way announcement request ({@code 40 11}): each uTrack broadcasts an announcement ({@code 44 11}). */
public final class SpotUdp0Discovery {
    private final NetworkInterface networkInterface;

    public SpotUdp0Discovery(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void send() throws IOException {
        InterfaceAddress address = VnmDiscovery.ipv4(networkInterface);
        byte[] request = CopperLanHandshake.frame("4011", 0, 0, new byte[0]);
        // Binds to the interface's IPv4 address on an ephemeral port, so the request is sent from
        // that address.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address.getAddress(), 0))) {
            // Without the broadcast option, sending to the broadcast address can be refused.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(request, request.length, VnmDiscovery.broadcast(address), VnmDiscovery.PORT));
        }
    }
}

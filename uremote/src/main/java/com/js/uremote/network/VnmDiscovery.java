package com.js.uremote.network;

import com.js.uremote.copperlan.CopperLanHandshake;
import com.js.uremote.device.DeviceRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

/** Asks every uTrack on an interface's broadcast address for its MAC ({@code 40 10}, answered by {@code 44 10}). */
public final class VnmDiscovery implements AutoCloseable {
    /** The uTrack's CopperLan UDP port: discovery, announcements and object queries. */
    public static final int PORT = 7161;

    private final DeviceRegistry registry;
    private final InterfaceAddress address;
    private final DatagramSocket socket;

    public VnmDiscovery(NetworkInterface networkInterface, DeviceRegistry registry) throws IOException {
        this.registry = registry;
        this.address = ipv4(networkInterface);
        // Bound to the interface's IPv4 address on an ephemeral port so the broadcast leaves
        // through that interface and replies reach this socket.
        this.socket = new DatagramSocket(new InetSocketAddress(address.getAddress(), 0));
        socket.setBroadcast(true);
    }

    /** Broadcasts the request, records each reply until the timeout, and returns the number of replies. */
    public int discover(int timeoutMs) throws IOException {
        byte[] request = CopperLanHandshake.frame("4010", 0, 0, new byte[0]);
        socket.send(new DatagramPacket(request, request.length, broadcast(address), PORT));
        // Counted by distinct MAC, so a device that answers twice counts once. Each reply still
        // updates the registry.
        Set<String> replies = new HashSet<>();
        long deadline = System.currentTimeMillis() + timeoutMs;
        for (DatagramPacket packet; (packet = receive(socket, deadline)) != null; ) {
            String mac = announcedMac(Arrays.copyOf(packet.getData(), packet.getLength()));
            if (mac != null) {
                registry.updateIp(mac, packet.getAddress().getHostAddress());
                replies.add(mac);
            }
        }
        return replies.size();
    }

    /** The next datagram that arrives before the deadline, or null. */
    public static DatagramPacket receive(DatagramSocket socket, long deadlineMillis) throws IOException {
        long left = deadlineMillis - System.currentTimeMillis();
        // A socket timeout of 0 would block forever, so an expired deadline returns null before
        // setting it.
        if (left <= 0) return null;
        byte[] buffer = new byte[CopperLanHandshake.MAX_FRAME_LENGTH];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout((int) left);
        try {
            socket.receive(packet);
            return packet;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** The MAC in a discovery reply or announcement ({@code 44 10} / {@code 44 11}, MAC at 44), or null. */
    public static String announcedMac(byte[] data) {
        for (byte[] frame : CopperLanHandshake.validFrames(data)) {
            // At least 54 bytes so offsets 44..49 exist. The result, e.g. 00:11:22:AA:BB:CC, is
            // the colon form observePeerMac accepts.
            if (frame.length >= 54 && frame[6] == 0x44 && (frame[7] == 0x10 || frame[7] == 0x11)) {
                return HexFormat.ofDelimiter(":").withUpperCase().formatHex(frame, 44, 50);
            }
        }
        return null;
    }

    static InterfaceAddress ipv4(NetworkInterface networkInterface) throws IOException {
        return networkInterface.getInterfaceAddresses().stream()
                .filter(candidate -> candidate.getAddress() instanceof Inet4Address).findFirst()
                .orElseThrow(() -> new IOException("No IPv4 address on " + networkInterface.getName()));
    }

    /** The interface's broadcast address, or for one without (such as lo) that of its address and prefix. */
    static InetAddress broadcast(InterfaceAddress address) throws IOException {
        if (address.getBroadcast() != null) return address.getBroadcast();
        byte[] bytes = address.getAddress().getAddress();
        int host = address.getNetworkPrefixLength() >= 32 ? 0 : -1 >>> address.getNetworkPrefixLength();
        for (int i = 0; i < 4; i++) bytes[i] |= (byte) (host >>> (24 - 8 * i));
        return InetAddress.getByAddress(bytes);
    }

    @Override
    public void close() {
        socket.close();
    }
}

/*
 * Supplies this platform's network interface lookup and a UDP capture that runs tcpdump as a child
 * process and parses its pcap output. The interface provider filters the system's interface list
 * through usable. The capture starts tcpdump and hands its standard output to a daemon reader
 * thread, and the session it returns reports on and stops that process. The reader parses the pcap
 * global header once, then each record in turn, strips the link, IPv4 and UDP headers, and passes
 * the source address and payload to the handler until the stream ends; afterwards it destroys the
 * process.
 */
package com.js.uremote.platform;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.slf4j.LoggerFactory;

/** This platform's network interfaces and packet capture (Debian's tcpdump). */
public final class PlatformNetwork {
    private PlatformNetwork() { }

    public static NetworkInterfaceProvider networkInterfaceProvider() {
        return new NetworkInterfaceProvider() {
            @Override
            public NetworkInterface select(String name) throws IOException {
                NetworkInterface selected = NetworkInterface.getByName(name);
                // An interface that exists but is down is rejected just like a missing one, so
                // callers get the same IOException for both.
                if (selected == null || !selected.isUp()) {
                    throw new IOException("Network interface not available: " + name);
                }
                return selected;
            }

            @Override
            public List<NetworkInterface> discoveryInterfaces() throws IOException {
                return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                        .filter(PlatformNetwork::usable).toList();
            }
        };
    }

    private static boolean usable(NetworkInterface candidate) {
        try {
            // A SocketException from any of these queries makes this one interface count as
            // unusable instead of failing the whole listing.
            return candidate.isUp() && !candidate.isLoopback() && !candidate.isPointToPoint()
                    && candidate.getInterfaceAddresses().stream()
                    .anyMatch(address -> address.getAddress() instanceof Inet4Address);
        } catch (SocketException e) {
            return false;
        }
    }

    /** Runs tcpdump, which writes the packets as a pcap stream. */
    public static PacketCapture packetCapture() {
        return (interfaceName, udpPort, handler) -> {
            // -U flushes each packet to the pipe as it is written, so the handler sees packets as
            // they arrive; -n skips name lookups; -w - writes raw pcap to standard output; the
            // filter limits capture to the one UDP port.
            Process process = new ProcessBuilder("tcpdump", "-i", interfaceName, "-U", "-n", "-w", "-",
                    "udp port " + udpPort).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Thread reader = new Thread(() -> readPcap(process, handler), "packet-capture");
            // As a daemon thread, a capture that is never closed does not keep the JVM running.
            reader.setDaemon(true);
            reader.start();
            return new PacketCapture.Session() {
                @Override public boolean isRunning() { return process.isAlive(); }
                // Destroying tcpdump ends its output, so the reader gets end of stream, leaves its
                // loop through EOFException and stops.
                @Override public void close() { process.destroy(); }
            };
        };
    }

    private static void readPcap(Process process, BiConsumer<String, byte[]> handler) {
        try (DataInputStream in = new DataInputStream(process.getInputStream())) {
            byte[] header = new byte[24];
            in.readFully(header);
            // The pcap magic number appears in the writer's byte order, so a first byte of d4
            // means the header fields are little-endian; any other first byte is read as
            // big-endian. The link type is the word at offset 20 of the 24-byte global header.
            boolean little = (header[0] & 0xff) == 0xd4;
            // The link type sets how many bytes come before the IP header in each packet; any
            // other type ends the capture through the IOException, which is logged at debug.
            int linkHeader = switch (int32(header, 20, little)) {
                case 0 -> 4;      // BSD loopback
                case 1 -> 14;     // Ethernet
                case 113 -> 16;   // Linux cooked
                case 276 -> 20;   // Linux cooked v2
                default -> throw new IOException("Unsupported capture link type");
            };
            byte[] record = new byte[16];
            while (true) {
                in.readFully(record);
                // Each record has a 16-byte header whose word at offset 8 is the captured length,
                // so only the bytes tcpdump actually stored are read for this packet.
                byte[] packet = new byte[int32(record, 8, little)];
                in.readFully(packet);
                int ip = linkHeader;
                // The packet must hold at least a 20-byte IPv4 header and an 8-byte UDP header,
                // have version nibble 4 and have protocol byte 17 (UDP); anything else is skipped.
                // With Ethernet, ip is 14, so the packet needs at least 42 bytes.
                if (packet.length < ip + 28 || (packet[ip] & 0xf0) != 0x40 || packet[ip + 9] != 17) continue;
                // The low nibble counts the IPv4 header in 4-byte words: a value of 5 gives 20
                // bytes, so udp is ip + 20.
                int udp = ip + (packet[ip] & 0x0f) * 4;
                // IP options can push the UDP header past the minimum checked above, so the length
                // is checked again.
                if (packet.length < udp + 8) continue;
                int udpLength = (packet[udp + 4] & 0xff) << 8 | (packet[udp + 5] & 0xff);
                byte[] payload = Arrays.copyOfRange(packet, udp + 8,
                        Math.max(udp + 8, Math.min(packet.length, udp + udpLength)));
                // The source address is bytes 12 to 15 of the IPv4 header; getByAddress on a
                // 4-byte array does no lookup.
                String source = InetAddress.getByAddress(Arrays.copyOfRange(packet, ip + 12, ip + 16))
                        .getHostAddress();
                handler.accept(source, payload);
            }
        } catch (EOFException ignored) {
            // Capture ended.
        } catch (IOException | RuntimeException e) {
            // Any other failure, including an exception thrown by the handler, ends the capture
            // and is logged only at debug.
            LoggerFactory.getLogger(PlatformNetwork.class).debug("Packet capture ended", e);
        } finally {
            // Destroying the process here stops tcpdump however the reading ends, so it does not
            // outlive its reader.
            process.destroy();
        }
    }

    private static int int32(byte[] data, int at, boolean little) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // In little-endian order byte at+0 is the least significant; otherwise byte at+3 is.
            // For example, 01 00 00 00 read little-endian gives 1.
            value |= (data[at + (little ? i : 3 - i)] & 0xff) << (8 * i);
        }
        return value;
    }
}

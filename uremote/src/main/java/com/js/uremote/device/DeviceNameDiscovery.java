/*
 * Runs one identification pass per call over a single UDP socket aimed at the device's discovery
 * port, with a fresh random token in every query. The first object reply gives a candidate
 * identity; a catalog walk then resolves it, or it is kept only if its MAC matches. The registry
 * must confirm the identity for a still-current record before the sync read and the name update
 * happen, and an I/O failure ends the pass with only a debug log.
 */
package com.js.uremote.device;

import com.js.uremote.DeviceSettingsFrameDecoder;
import com.js.uremote.copperlan.CopperLanHandshake;
import com.js.uremote.network.VnmDiscovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a device for its object (name, MAC, model) and peer MAC over UDP, walks its catalog
 * when the first object is not the one with the record's MAC, and for a uTrack24 reads its
 * sync state ({@code 40 37}, answered by the F0 20 role and F0 21 presence records).
 */
public final class DeviceNameDiscovery {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceNameDiscovery.class);
    /**
     * A query that sees no accepted reply within this time gets an empty array rather than an
     * exception.
     */
    private static final int TIMEOUT_MS = DeviceObjectLookup.PAGE_TIMEOUT_MS;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DeviceRegistry registry;
    private final Predicate<String> mayQueryCatalogHost;

    public DeviceNameDiscovery(DeviceRegistry registry, Predicate<String> mayQueryCatalogHost) {
        this.registry = registry;
        this.mayQueryCatalogHost = mayQueryCatalogHost;
    }

    public void discoverName(DeviceRecord device) {
        String ip = device.getIpAddress();
        if (ip == null) return;
        byte[] token = new byte[4];
        RANDOM.nextBytes(token);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress target = new InetSocketAddress(ip, VnmDiscovery.PORT);
            // Adapts the private exchange method to the lookup's interface, so resolve can send
            // its own catalog queries over this same socket and target.
            DeviceObjectLookup.Exchange exchange = (request, accept, timeoutMs) ->
                    exchange(socket, target, request, accept, timeoutMs);
            Optional<DeviceObjectIdentity> first = DeviceObjectLookup.nameReply(exchange.query(
                    query("4023", 1, token), data -> DeviceObjectLookup.nameReply(data, token).isPresent(),
                    TIMEOUT_MS), token);
            if (first.isEmpty()) return;
            Optional<String> peerMac = DeviceObjectLookup.peerMac(exchange.query(query("4042", 0, token),
                    data -> DeviceObjectLookup.peerMac(data, token).isPresent(), TIMEOUT_MS), token);
            // The peer MAC is reported even when identification stops later on.
            peerMac.ifPresent(mac -> registry.observePeerMac(ip, mac));
            String configured = device.getMacAddress();
            // With no configured MAC, or when the predicate allows catalog queries to this IP, the
            // catalog is walked; otherwise the first object counts only if its MAC equals the
            // configured one, ignoring case and surrounding spaces.
            Optional<DeviceObjectIdentity> identity = configured == null || mayQueryCatalogHost.test(ip)
                    ? DeviceObjectLookup.resolve(first.get(), configured, peerMac.orElse(null), token, exchange)
                    : first.filter(candidate -> candidate.matchesMac(configured));
            if (identity.isEmpty()) return;
            DeviceType type = DeviceType.fromCopperLanIds(identity.get().brandId(), identity.get().modelId());
            // When the registry answers false, this record is refused, so neither the sync state
            // nor the name is touched.
            if (!registry.confirmIdentityIfCurrent(device, identity.get().macAddress(), type)) return;
            // The sync reply is accepted on type bytes 44 37 at offsets 6 and 7; a timeout's empty
            // array makes readSync's loop run zero times.
            if (type == DeviceType.UTRACK24) readSync(device, exchange.query(query("4037", 2, token),
                    data -> data.length > 7 && data[6] == 0x44 && data[7] == 0x37, TIMEOUT_MS));
            registry.setNameIfCurrent(device, identity.get().name());
        } catch (IOException e) {
            LOG.debug("Name discovery for {} failed", ip, e);
        }
    }

    private static void readSync(DeviceRecord device, byte[] reply) {
        // Tries every offset from the end of the header, keeping each record of at least 22 bytes
        // clear of the frame's last 4 bytes.
        for (int at = CopperLanHandshake.HEADER_LENGTH; at + 22 <= reply.length - 4; at++) {
            if ((reply[at] & 0xff) != 0xc8 || reply[at + 1] != 0x37 || reply[at + 2] != 0 || reply[at + 3] != 0x10) continue;
            // Little-endian u16 at offset 14: bytes 20 F0 give 0xF020, the role record.
            int property = (reply[at + 14] & 0xff) | ((reply[at + 15] & 0xff) << 8);
            int length = (reply[at + 4] & 0xff) | ((reply[at + 5] & 0xff) << 8);
            if (length < 22 || at + length > reply.length - 4) continue;
            Optional<String> value = DeviceSettingsFrameDecoder.decodeDeviceSettingValue(reply, at, length);
            if (property == 0xf020 && value.isPresent()) {
                // The role text must equal an enum constant's name exactly; any other text becomes
                // UNKNOWN.
                SyncStatus.Role role = Arrays.stream(SyncStatus.Role.values())
                        .filter(candidate -> candidate.name().equals(value.get())).findFirst()
                        .orElse(SyncStatus.Role.UNKNOWN);
                device.updateSyncMembership(new SyncStatus(role, null));
            } else if (property == 0xf021 && value.isPresent()) {
                device.updateSyncPresence(value.get());
            }
        }
    }

    /** A query frame with the token at 16 and 44. */
    private static byte[] query(String type, int requestId, byte[] token) {
        byte[] frame = CopperLanHandshake.frame(type, requestId, 0, token);
        // The token is copied in after the frame is built, so the checksum is recomputed over the
        // final bytes.
        System.arraycopy(token, 0, frame, 16, 4);
        CopperLanHandshake.checksum(frame);
        return frame;
    }

    private static byte[] exchange(DatagramSocket socket, InetSocketAddress target, byte[] request,
                                   Predicate<byte[]> accept, int timeoutMs) throws IOException {
        socket.send(new DatagramPacket(request, request.length, target));
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Reads until receive returns null at the deadline and drops packets the predicate
        // rejects; only the received length of each packet is copied.
        for (DatagramPacket packet; (packet = VnmDiscovery.receive(socket, deadline)) != null; ) {
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (accept.test(data)) return data;
        }
        return new byte[0];
    }
}

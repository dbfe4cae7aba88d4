/*
 * Reads a device's peer MAC and object identity out of reply frames, and walks an object catalog
 * to find the object whose MAC matches a configured one. Each reply is taken from the frames
 * CopperLanHandshake.validFrames yields, and it must carry the caller's 4-byte request token at
 * fixed offsets. The colon-separated MAC that peerMac returns is what resolve parses back into
 * bytes and places in every catalog query. objectReply serves twice: as the acceptance test inside
 * the Exchange and as the decoder of the reply that was accepted. All walk state lives in
 * resolve's local variables, so calls share nothing.
 */
package com.js.uremote.device;

import com.js.uremote.copperlan.CopperLanHandshake;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Builds and validates device object name/peer-MAC requests. */
public final class DeviceObjectLookup {
    private DeviceObjectLookup() {}

    /**
     * Total budget for one catalog walk, across all page requests.
     */
    private static final long CATALOG_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(4);
    /**
     * Request ids for the walk start here and rise by one per page.
     */
    private static final int FIRST_CATALOG_REQUEST = 4;
    /**
     * Upper bound for a single page wait; resolve lowers it further when less of the total budget
     * remains.
     */
    public static final int PAGE_TIMEOUT_MS = 700;
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Template for every catalog query; catalogQuery clones it and overwrites only the token,
     * request, identity and MAC fields.
     */
    private static final byte[] CATALOG_QUERY = HEX.parseHex((
            "ef517cb000014023000000000100010000000000000000000000000001000000\n"
            + "122304105e0000000100010000000000000000000e0000000000000000000000\n"
            + "0000000000000000ffffffff01000000ffffffff00000000ffffffff00000000\n"
            + "000000000e00ffffffffffffffffffff0000000007800000000000004b010000\n"
            + "00000000\n").replaceAll("\\s+", ""));

    /** Extracts the peer MAC from its exact reply frame. */
    public static Optional<String> peerMac(byte[] data, byte[] requestToken) {
        for (byte[] frame : CopperLanHandshake.validFrames(data)) {
            // The length test comes first, so the fixed-offset comparisons in at and tokenAt only
            // ever read inside a 72-byte frame.
            if (frame.length != 72 || !at(frame, 4, "00014442")
                    || !at(frame, 40, "204202101c00000001000100")
                    || !at(frame, 56, "000005140000")
                    || !tokenAt(frame, 28, requestToken)
                    || !tokenAt(frame, 52, requestToken)) continue;
            // Six bytes at offsets 62 to 67 hold the MAC.
            byte[] mac = Arrays.copyOfRange(frame, 62, 68);
            if (validMac(mac)) {
                // Output looks like "AA:BB:CC:DD:EE:FF", the form resolve parses back.
                return Optional.of(HexFormat.ofDelimiter(":").withUpperCase().formatHex(mac));
            }
        }
        return Optional.empty();
    }

    /**
     * Model 2 identities are dropped, so a name reply for that model counts as no reply.
     */
    public static Optional<DeviceObjectIdentity> nameReply(byte[] data, byte[] token) {
        return objectReply(data, token, 1)
                .filter(identity -> identity.modelId() != 2);
    }

    private static Optional<DeviceObjectIdentity> objectReply(byte[] data, byte[] token, int request) {
        for (byte[] frame : CopperLanHandshake.validFrames(data)) {
            // A frame counts only when the request token appears at both offset 16 and offset 56.
            if (!tokenAt(frame, 16, token) || !tokenAt(frame, 56, token)) continue;
            Optional<DeviceObjectIdentity> identity =
                    DeviceObjectIdentity.findResponse(frame, request);
            if (identity.isPresent()) return identity;
        }
        return Optional.empty();
    }

    /**
     * Returns the object whose MAC matches the configured MAC, walking the catalog one request
     * at a time through the given exchange when the first reply does not match.
     */
    public static Optional<DeviceObjectIdentity> resolve(
            DeviceObjectIdentity firstReply, String configuredMac, String peerMac,
            byte[] requestToken, Exchange catalog) throws IOException {
        // With no configured MAC, any first reply is accepted.
        if (configuredMac == null || firstReply.matchesMac(configuredMac)) {
            return Optional.of(firstReply);
        }
        if (peerMac == null) return Optional.empty();
        // Non-hex text throws IllegalArgumentException from HexFormat.parseHex rather than
        // yielding an empty result.
        byte[] navigatedMac = HEX.parseHex(peerMac.replace(":", ""));
        if (!validMac(navigatedMac)) return Optional.empty();

        DeviceObjectIdentity current = firstReply;
        Set<String> seen = new HashSet<>();
        long deadline = System.nanoTime() + CATALOG_TIMEOUT_NANOS;
        // The loop stops when the brand:model:token key of the current object repeats, which ends
        // a catalog walk that cycles, or when request passes 0xffff.
        for (int request = FIRST_CATALOG_REQUEST; request <= 0xffff
                && seen.add(current.brandId() + ":" + current.modelId() + ":"
                + HEX.formatHex(current.objectToken())); request++) {
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0) break;
            final int requestId = request;
            byte[] query = catalogQuery(requestToken, navigatedMac, requestId, current);
            byte[] reply = catalog.query(
                    query,
                    candidate -> objectReply(candidate, requestToken, requestId).isPresent(),
                    (int) Math.max(1, Math.min(PAGE_TIMEOUT_MS,
                            TimeUnit.NANOSECONDS.toMillis(remainingNanos))));
            // Decodes the accepted reply with the same request id the predicate checked, so the
            // result is the page that was just asked for.
            Optional<DeviceObjectIdentity> next = objectReply(reply, requestToken, requestId);
            // A missing or unmatched page ends the walk without a match.
            if (next.isEmpty()) break;
            current = next.get();
            // A model 2 entry still becomes current, so the next query asks for the entry after
            // it.
            if (current.modelId() == 2) continue; // model 2 entries are never a match
            if (current.matchesMac(configuredMac)) return Optional.of(current);
        }
        return Optional.empty();
    }

    @FunctionalInterface
    public interface Exchange {
        /**
         * Sends the request and returns the first received data the predicate accepts, waiting up
         * to timeoutMs.
         */
        byte[] query(byte[] request, Predicate<byte[]> accept, int timeoutMs) throws IOException;
    }

    private static byte[] catalogQuery(
            byte[] token, byte[] peerMac, int request, DeviceObjectIdentity visible) {
        // Works on a clone so the shared template is never changed.
        byte[] out = CATALOG_QUERY.clone();
        System.arraycopy(token, 0, out, 16, 4);
        System.arraycopy(token, 0, out, 44, 4);
        // The request id goes into offsets 38 and 39, and the visible object's brand, model and
        // token go into the fields after it.
        writeWord(out, 38, request);
        writeWord(out, 52, visible.brandId());
        writeWord(out, 54, visible.modelId());
        System.arraycopy(visible.objectToken(), 0, out, 56, 4);
        System.arraycopy(peerMac, 0, out, 118, 6);
        // Called last, after every field has been written, so it sees the final bytes.
        CopperLanHandshake.checksum(out);
        return out;
    }

    /**
     * Writes the low 16 bits little-endian; for example 0x0104 becomes bytes 04 01.
     */
    private static void writeWord(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    private static boolean tokenAt(byte[] data, int offset, byte[] token) {
        // Returns false for a null token, a token that is not 4 bytes, or data too short to hold
        // it.
        return token != null && token.length == 4 && data.length >= offset + 4
                && Arrays.equals(data, offset, offset + 4, token, 0, 4);
    }

    private static boolean at(byte[] data, int offset, String expectedHex) {
        byte[] expected = HEX.parseHex(expectedHex);
        return Arrays.equals(data, offset, offset + expected.length, expected, 0, expected.length);
    }

    private static boolean validMac(byte[] mac) {
        // Rejects anything other than 6 bytes, addresses whose first octet has its low bit set
        // (group addresses), and the all-zero address.
        return mac.length == 6 && (mac[0] & 0x01) == 0
                && !Arrays.equals(mac, new byte[6]);
    }
}

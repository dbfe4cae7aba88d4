/*
 * Tests how DeviceObjectLookup reads CopperLan replies and how ExpansionSettings keeps MADI
 * selections. Frames are built from hex pieces and then checksummed by CopperLanHandshake, so each
 * one passes the same check the parser applies. The tests cover three things: the peer MAC read
 * from a matching reply, the catalog walk that skips objects until one carries the configured MAC,
 * and how selections are kept from either an id or a text.
 */
package com.js.uremote.device;

import com.js.uremote.copperlan.CopperLanHandshake;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.js.uremote.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

class DeviceObjectsTest {
    /**
     * Request token that every built reply echoes. The lookup must reject replies carrying any
     * other token.
     */
    static final byte[] TOKEN = hex("a1b2c3d4");

    /**
     * Builds a peer-MAC reply with the token in two places and the MAC near the end. The checksum
     * is written last, because it must cover the final bytes.
     */
    static byte[] peerMacReply(byte[] token, String mac) {
        byte[] frame = concat(hex("ef514000 00014442"), new byte[20], token, new byte[8],
                hex("204202101c00000001000100"), token, hex("000005140000"), hex(mac.replace(":", "")), new byte[4]);
        CopperLanHandshake.checksum(frame);
        return frame;
    }

    @Test
    void peerMacIsTakenOnlyFromItsExactReply() {
        // Three leading zero bytes show that the reply is found at an offset inside a larger
        // buffer, not only at index 0.
        assertEquals("02:11:22:33:44:55", DeviceObjectLookup.peerMac(concat(new byte[3],
                peerMacReply(TOKEN, "02:11:22:33:44:55")), TOKEN).orElseThrow());
        assertTrue(DeviceObjectLookup.peerMac(peerMacReply(hex("00000001"), "02:11:22:33:44:55"), TOKEN).isEmpty());
        // A first octet of 01 sets the group bit, which makes a multicast address, so it is not
        // taken as a peer MAC.
        assertTrue(DeviceObjectLookup.peerMac(peerMacReply(TOKEN, "01:11:22:33:44:55"), TOKEN).isEmpty());
        byte[] corrupt = peerMacReply(TOKEN, "02:11:22:33:44:55");
        // Changes a byte after the checksum was written, so the frame no longer passes its check
        // and must yield nothing.
        corrupt[63]++;
        assertTrue(DeviceObjectLookup.peerMac(corrupt, TOKEN).isEmpty(), "a frame with a bad trailer is not read");
    }

    /**
     * Fields that depend on the arguments (length, request, model, name length) are patched into
     * the body after concatenation, at fixed offsets. The token is then copied into the outer
     * frame before checksumming.
     */
    static byte[] objectReply(int request, int model, String mac, String name) {
        byte[] body = concat(hex("01230210 0000 0000 0e00 0000"), TOKEN, hex("00000000"), hex(mac.replace(":", "")),
                new byte[2], name.getBytes());
        word(body, 4, body.length);
        word(body, 6, request);
        word(body, 10, model);
        word(body, 26, name.length());
        body[16] = (byte) request;
        byte[] frame = frame("4423", 1, body);
        System.arraycopy(TOKEN, 0, frame, 16, 4);
        CopperLanHandshake.checksum(frame);
        return frame;
    }

    @Test
    void theCatalogIsWalkedPastOtherObjectsToTheConfiguredMac() throws Exception {
        DeviceObjectIdentity first = DeviceObjectLookup.nameReply(objectReply(1, 1, "02:00:00:00:00:01", "Host"),
                TOKEN).orElseThrow();
        // A reply with model 2 gives no identity from nameReply, while model 1 does.
        assertTrue(DeviceObjectLookup.nameReply(objectReply(1, 2, "02:00:00:00:00:01", "App"), TOKEN).isEmpty());
        // With no configured MAC, resolve returns the first identity as it is and never queries.
        assertSame(first, DeviceObjectLookup.resolve(first, null, null, TOKEN, null).orElseThrow());
        Map<Integer, byte[]> catalog = Map.of(4, objectReply(4, 2, "02:00:00:00:00:09", "Other app"),
                5, objectReply(5, 4, "02:00:00:00:00:07", "Stage"));
        List<Integer> asked = new ArrayList<>();
        DeviceObjectIdentity found = DeviceObjectLookup.resolve(first, "02:00:00:00:00:07", "02:00:00:00:00:05",
                TOKEN, (query, accept, timeout) -> {
                    int request = query[38] & 0xff;
                    asked.add(request);
                    assertArrayEquals(TOKEN, Arrays.copyOfRange(query, 16, 20));
                    byte[] reply = catalog.getOrDefault(request, new byte[0]);
                    return accept.test(reply) ? reply : new byte[0];
                }).orElseThrow();
        assertEquals("Stage", found.name());
        assertEquals(DeviceType.UTRACK_X32, DeviceType.fromCopperLanIds(found.brandId(), found.modelId()));
        // The walk starts at index 4, skips the object with a different MAC, and stops at index 5
        // whose MAC matches, so index 6 is never asked.
        assertEquals(List.of(4, 5), asked);
        assertTrue(DeviceObjectLookup.resolve(first, "02:00:00:00:00:07", null, TOKEN, null).isEmpty(),
                "no walk without a peer MAC");
    }

    @Test
    void madiSettingsKeepTheirSelectionFromIdOrText() {
        // Each entry is a selection by id or a text. Texts are matched to selection ids, for
        // example "56ch" gives 1 and "MADI In 1–8" gives 3.
        ExpansionSettings settings = ExpansionSettings.unknown().apply(frame("4437", 4,
                selection(0xb300, 1, "Coax"), text(0xb301, "56ch"), text(0xb310, "MADI In 1–8"),
                text(0xb000, "Int. Clock")));
        assertTrue(settings.madiAvailable());
        assertEquals(Map.of(0xb300, 1, 0xb301, 1, 0xb310, 3), settings.selectedIds());
        // Property 0xb000 lies outside the MADI set and is not kept.
        assertEquals(3, settings.values().size(), "other properties are not MADI settings");
        // Applying a value that is already held returns the same instance, so callers can compare
        // by identity to detect a change.
        assertSame(settings, settings.apply(frame("4437", 1, text(0xb301, "56ch"))));
        // A selection id of 0xffff removes the entry instead of storing it.
        assertFalse(settings.apply(frame("4437", 1, selection(0xb300, 0xffff, "?"))).selectedIds().containsKey(0xb300));
        assertThrows(IllegalArgumentException.class, () -> MadiSettings.requireValue(0xb320, 5));
        MadiSettings.requireValue(0xb320, 4);
    }
}

/*
 * Tests ClockSourceCatalog's page-by-page download of the clock-source list by feeding it
 * hand-built 4423 responses and 4437 notices. The helpers build a descriptor that names the list
 * id, and pages that each carry one entry, and each is wrapped in a response tagged with a request
 * id. The tests call request and accept in the order a connection would, then check the snapshot,
 * the retry limit and the reset that a change notice causes.
 */
package com.js.uremote;

import com.js.uremote.device.ClockSourceChoices;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.js.uremote.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

class ClockSourceCatalogTest {
    static byte[] response(int requestId, byte[] block) {
        // The body's length word at 4 and request id word at 6 are patched after it is assembled,
        // so the length covers the appended block.
        byte[] body = concat(hex("01230210 0000"), new byte[10], block);
        word(body, 4, body.length);
        word(body, 6, requestId);
        return frame("4423", 1, body);
    }

    static byte[] descriptor(long listId) {
        byte[] block = concat(hex("0000 000019017e18 0500"), "Clock".getBytes(), new byte[1],
                hex("ffff0400020000b00000"), new byte[16], hex("00040900"), new byte[4]);
        // The list id goes in the first word of the last four bytes, where the catalog is expected
        // to read it for listId.
        word(block, block.length - 4, (int) listId);
        return response(0, block);
    }

    static byte[] listPage(int requestId, long listId, int id, String label) {
        byte[] block = concat(new byte[4], hex("220006c0"), new byte[4], hex("0100"), new byte[2], hex("0100"), new byte[2],
                label.getBytes());
        word(block, 8, (int) listId);
        // The entry id goes at 14 and the label length at 18, with the label bytes after them.
        word(block, 14, id);
        word(block, 18, label.length());
        return response(requestId, block);
    }

    @Test
    void readsTheListPageByPageUntilAnEmptyBlock() {
        ClockSourceCatalog catalog = new ClockSourceCatalog();
        // Until a descriptor has given a list id there is nothing to ask for, so request returns
        // null.
        assertNull(catalog.request(1, 0));
        catalog.accept(descriptor(0x51));
        assertEquals(0x51L, catalog.listId());
        assertArrayEquals(ClockSourceCatalog.requestPayload(0x51, 0), catalog.request(7, 0));
        catalog.accept(listPage(99, 0x51, 0, "Int. Clock"));
        assertTrue(catalog.awaitingPage(), "a page for another request is not applied");
        catalog.accept(listPage(7, 0x51, 0, "Int. Clock"));
        assertArrayEquals(ClockSourceCatalog.requestPayload(0x51, 1), catalog.request(8, 0));
        catalog.accept(listPage(8, 0x51, 1, "Wordclock"));
        catalog.request(9, 0);
        // A response with an 8-byte empty block marks the end of the list.
        catalog.accept(response(9, new byte[8]));
        catalog.accept(frame("4437", 1, selection(0xb000, 1, "Wordclock")));
        assertEquals(new ClockSourceChoices(true, List.of(new ClockSourceChoices.Choice(0, "Int. Clock"),
                new ClockSourceChoices.Choice(1, "Wordclock")), 1), catalog.snapshot());
        assertNull(catalog.request(10, 0), "a complete list is not asked for again");

        // This 4437 record under property 00c9 carries list id 51, the same list that was just
        // completed.
        catalog.accept(frame("4437", 1, hex("c83700100e000600c900 5100 0000")));
        assertFalse(catalog.snapshot().available(), "a list-changed notice starts over");
        assertNotNull(catalog.request(11, 0));
    }

    @Test
    void givesUpAfterThreeUnansweredRequests() {
        ClockSourceCatalog catalog = new ClockSourceCatalog();
        catalog.accept(descriptor(0x51));
        // Request 2, sent half a step later, gets null while a page is still outstanding; requests
        // 1, 3 and 4, each a full step apart, are sent; the fifth gets null, so three unanswered
        // requests end the download.
        long second = 2_000_000_000L;
        assertNotNull(catalog.request(1, 0));
        assertNull(catalog.request(2, second / 2), "waits for the page it asked for");
        assertNotNull(catalog.request(3, second));
        assertNotNull(catalog.request(4, 2 * second));
        assertNull(catalog.request(5, 3 * second));
    }
}

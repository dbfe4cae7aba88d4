/*
 * Assembles a device's list of clock-source choices from binary frames and builds the paged
 * requests that fetch it. In accept, a descriptor first supplies the list id, and then a page may
 * answer the pending request. Each request asks for the page starting at the number of choices
 * already collected, and pages are appended until an empty one marks the list available. Selection
 * records anywhere in a frame update the selected id, and an invalidation record for the current
 * list id discards everything so the list is fetched again. The public methods are synchronized on
 * the instance, and the private helpers run only under that lock.
 */
package com.js.uremote;

import com.js.uremote.device.ClockSourceChoices;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

final class ClockSourceCatalog {
    /**
     * Null until a descriptor names the list; a different id resets everything gathered.
     */
    private Long listId;
    private ClockSourceChoices snapshot = ClockSourceChoices.unknown();
    /**
     * Maps the id of the request in flight to the collected-size offset it asked for; holds at
     * most one entry.
     */
    private final Map<Integer, Integer> requests = new HashMap<>();
    private final List<ClockSourceChoices.Choice> collected = new ArrayList<>();
    private int attempts;
    private long requestedAt;
    synchronized ClockSourceChoices snapshot() { return snapshot; }
    synchronized Long listId() { return listId; }
    synchronized boolean awaitingPage() { return !requests.isEmpty(); }
    synchronized byte[] request(int requestId, long now) {
        // No request while the list id is unknown, the list is complete, or three tries went
        // unanswered. None either while the pending one is under 2,000,000,000 units of now old,
        // which is two seconds if now is in nanoseconds.
        if (listId == null || snapshot.available() || attempts >= 3
                || (!requests.isEmpty() && now - requestedAt < 2_000_000_000L)) return null;
        // The new request replaces the old one, so a late reply to the old id no longer matches in
        // list.
        requests.clear(); requests.put(requestId, collected.size()); attempts++; requestedAt = now;
        return requestPayload(listId, collected.size());
    }
    synchronized void accept(byte[] frame) {
        if (frame == null) return;
        if (matches(frame, 0, "EF51") && matches(frame, 6, "4423") && matches(frame, 44, "01230210") && frame.length >= 66) {
            // end is 44 plus the little-endian length at 48 and must leave four trailing bytes.
            // For example, a length of 40 gives end 84 and needs a frame of at least 88 bytes.
            int end = 44 + u16(frame, 48); if (end >= 66 && end <= frame.length - 4) { descriptor(frame, end); if (listId != null) list(frame, end); }
        }
        for (int i = 0; i + 24 <= frame.length; i++) if (matches(frame, i, "C8370010")) {
            // Each selection record must fit inside the frame. An id of 0xFFFF is skipped, and the
            // last valid record in the frame wins.
            int length = u16(frame, i + 4); if (length >= 24 && i + length <= frame.length && u16(frame, i + 14) == 0xB000 && matches(frame, i + 8, "C20004000200")) { int id = u16(frame, i + 20); if (id != 0xffff) snapshot = new ClockSourceChoices(snapshot.available(), snapshot.choices(), id); }
        }
        // An invalidation record naming the current list id clears the choices and the pending
        // request, so the next request starts again at offset 0.
        if (listId != null && listId <= 0xffffL) for (int i = 0; i + 14 <= frame.length; i++) if (matches(frame, i, "C83700100E000600C900") && u16(frame, i + 10) == listId.intValue()) { snapshot = new ClockSourceChoices(false, List.of(), snapshot.selectedId()); requests.clear(); collected.clear(); attempts = 0; }
    }
    private void descriptor(byte[] frame, int end) {
        if (!matches(frame, 62, "000019017E18") || end < 70) return;
        // The name length is at 68 and the tail starts at the next even offset. For example,
        // length 5 gives nameEnd 75 and tail 76, so end must be 110 and the id sits at 106-109.
        int nameEnd = 70 + u16(frame, 68); int tail = (nameEnd + 1) & ~1;
        if (tail + 34 != end || !matches(frame, tail, "FFFF0400020000B00000") || !matches(frame, tail + 26, "00040900")) return;
        long id = u32(frame, tail + 30); if (id == 0xffff_ffffL) return;
        // Only a changed id resets; repeating the same descriptor keeps the pages already
        // gathered.
        if (!Long.valueOf(id).equals(listId)) { listId = id; snapshot = new ClockSourceChoices(false, List.of(), snapshot.selectedId()); requests.clear(); collected.clear(); attempts = 0; }
    }
    private void list(byte[] frame, int end) {
        // The page must answer the pending request at the offset it asked for, which drops stale
        // or repeated pages.
        int requestId = u16(frame, 50); Integer offset = requests.get(requestId); if (offset == null || offset != collected.size()) return;
        // Zero bytes at 64-67 with end 68 form an empty page that marks the list complete.
        if (end == 68 && matches(frame, 64, "00000000")) { snapshot = new ClockSourceChoices(true, collected, snapshot.selectedId()); requests.remove(requestId); attempts = 0; return; }
        if (!matches(frame, 64, "220006C0") || end < 76 || u32(frame, 68) != listId.longValue()) return;
        // count two-byte ids start at 74, and the string block after them repeats the count, which
        // must match. The total is capped at 4096 choices.
        int count = u16(frame, 72); if (count + collected.size() > 4096) return; int strings = 74 + count * 2;
        if (strings + 2 > end || u16(frame, strings) != count) return; int pos = strings + 2; ArrayList<ClockSourceChoices.Choice> choices = new ArrayList<>(count); HashSet<Integer> seen = new HashSet<>(); for (ClockSourceChoices.Choice choice : collected) seen.add(choice.id());
        // Each label is a two-byte length followed by strict UTF-8, padded to an even length
        // unless it ends the block. With count 2, the first length is at 80; a 2-byte label ends
        // at 84, then a 3-byte label ends at 89 and the pad brings pos to 90. A zero length, a
        // repeated or 0xFFFF id, an overrun or bad UTF-8 drops the whole page.
        try { for (int i = 0; i < count; i++) { int id = u16(frame, 74 + i * 2); if (id == 0xffff || !seen.add(id) || pos + 2 > end) return; int length = u16(frame, pos); pos += 2; if (length == 0 || pos + length > end) return; String label = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(frame, pos, length)).toString(); choices.add(new ClockSourceChoices.Choice(id, label)); pos += length; if ((length & 1) != 0 && pos < end) pos++; } }
        catch (CharacterCodingException | IllegalArgumentException e) { return; } if (pos != end) return;
        // The page is merged only after every entry parsed and pos landed exactly on end. A page
        // with count 0 also completes the list.
        collected.addAll(choices); requests.remove(requestId); attempts = 0; if (count == 0) snapshot = new ClockSourceChoices(true, collected, snapshot.selectedId());
    }
    // Writes the offset at bytes 2-5 and the list id at bytes 8-11, both little-endian.
    static byte[] requestPayload(long id, int offset) { byte[] payload = HexFormat.of().parseHex("400900000000000000000000"); for (int i = 0; i < 4; i++) payload[2 + i] = (byte) (offset >>> (8 * i)); for (int i = 0; i < 4; i++) payload[8 + i] = (byte) (id >>> (8 * i)); return payload; }
    private static int u16(byte[] frame, int i) { return (frame[i] & 0xff) | ((frame[i + 1] & 0xff) << 8); }
    private static long u32(byte[] frame, int i) { return Integer.toUnsignedLong(u16(frame, i) | (u16(frame, i + 2) << 16)); }
    /**
     * Returns false rather than throwing when the pattern would start before, or run past, the
     * frame's bounds.
     */
    private static boolean matches(byte[] frame, int i, String hex) { int size = hex.length() / 2; if (i < 0 || i + size > frame.length) return false; for (int j = 0; j < size; j++) if ((frame[i + j] & 0xff) != ((Character.digit(hex.charAt(j * 2), 16) << 4) | Character.digit(hex.charAt(j * 2 + 1), 16))) return false; return true; }
}

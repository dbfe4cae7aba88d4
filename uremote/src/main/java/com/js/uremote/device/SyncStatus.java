package com.js.uremote.device;

/** What a uTrack24 reports of its sync group: its role in the group and the raw presence text. */
public record SyncStatus(Role role, String rawStatus) {
    public enum Role { UNKNOWN, OFF, LEADER, FOLLOWER }

    public static SyncStatus unknown() {
        return new SyncStatus(Role.UNKNOWN, null);
    }

    public SyncStatus withMembership(SyncStatus membership) {
        return new SyncStatus(membership.role, rawStatus);
    }

    public SyncStatus withRawStatus(String value) {
        return new SyncStatus(role, value);
    }

    /** Refuses transport commands while another uTrack of the sync group drives this one. */
    public void requireTransportControl() {
        if (role == Role.FOLLOWER) {
            throw new IllegalStateException("This uTrack follows another device's transport"
                    + (rawStatus == null || rawStatus.isBlank() ? "." : ": " + rawStatus));
        }
    }
}

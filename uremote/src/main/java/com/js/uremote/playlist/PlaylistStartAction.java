/*
 * Maps each start action to a fixed protocol integer and back. fromProtocolValue inverts
 * protocolValue for 0 to 2 and throws IllegalArgumentException for any other value.
 */
package com.js.uremote.playlist;

/** Song start-action value carried in a loaded-playlist entry. */
public enum PlaylistStartAction {
    WAIT(0),
    DELAYED_PLAY(1),
    NO_WAIT(2);

    private final int protocolValue;
    PlaylistStartAction(int protocolValue) { this.protocolValue = protocolValue; }
    public int protocolValue() { return protocolValue; }
    public static PlaylistStartAction fromProtocolValue(int value) {
        return switch (value) {
            case 0 -> WAIT; case 1 -> DELAYED_PLAY; case 2 -> NO_WAIT;
            default -> throw new IllegalArgumentException("unknown playlist start action: " + value);
        };
    }
}

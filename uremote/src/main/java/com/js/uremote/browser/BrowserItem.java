package com.js.uremote.browser;

/** One entry of a device directory; index identifies it on the device. */
public record BrowserItem(int index, String name, Type type) {
    /**
     * Kind of entry a BrowserItem describes.
     */
    public enum Type { FOLDER, SONG, MULTITRACK, PLAYLIST }
}

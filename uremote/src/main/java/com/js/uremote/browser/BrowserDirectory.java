package com.js.uremote.browser;

import java.util.List;

/** A directory of the device's USB drive; path is null while unknown. */
public record BrowserDirectory(String path, List<BrowserItem> items) {
    public BrowserDirectory {
        items = List.copyOf(items);
    }

    public static BrowserDirectory unknown() {
        return new BrowserDirectory(null, List.of());
    }
}

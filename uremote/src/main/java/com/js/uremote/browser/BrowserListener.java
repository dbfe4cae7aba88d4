/*
 * Callback that is handed a BrowserDirectory each time a browser update is delivered.
 */
package com.js.uremote.browser;

@FunctionalInterface
public interface BrowserListener {
    void browserUpdated(BrowserDirectory directory);
}

/*
 * A single-method callback, so a lambda can receive each updated MixerInfo.
 */
package com.js.uremote.mixer;

@FunctionalInterface
public interface MixerListener {
    void mixerUpdated(MixerInfo mixer);
}

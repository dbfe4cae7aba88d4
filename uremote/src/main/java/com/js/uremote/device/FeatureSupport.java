/*
 * Three-state answer to whether a device supports a feature.
 */
package com.js.uremote.device;

public enum FeatureSupport {
    UNKNOWN,
    SUPPORTED,
    UNSUPPORTED
}

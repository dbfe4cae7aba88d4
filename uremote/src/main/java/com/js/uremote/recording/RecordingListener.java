/*
 * Callback that receives updated information about the take being recorded.
 */
package com.js.uremote.recording;

@FunctionalInterface
public interface RecordingListener {
    void recordingUpdated(RecordingInfo recording);
}

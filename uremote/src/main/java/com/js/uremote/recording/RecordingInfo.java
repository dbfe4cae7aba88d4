package com.js.uremote.recording;

/** The take being recorded: its title and length in seconds (-1 when unknown). */
public record RecordingInfo(boolean recording, String title, int elapsedSeconds) {
    public static RecordingInfo unknown() {
        return new RecordingInfo(false, null, -1);
    }
}

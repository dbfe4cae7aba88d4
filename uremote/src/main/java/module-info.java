/**
 * Declares the uremote module: it needs the base module and SLF4J, and exports its device,
 * transport, mixer, meter, browser, playlist, playback, recording and platform packages.
 */
module com.js.uremote {
    requires java.base;
    requires com.js.base;
    requires org.slf4j;
    exports com.js.uremote;
    exports com.js.uremote.device;
    exports com.js.uremote.recording;
    exports com.js.uremote.platform;
    exports com.js.uremote.mixer;
    exports com.js.uremote.transport;
    exports com.js.uremote.playback;
    exports com.js.uremote.playlist;
    exports com.js.uremote.browser;
    exports com.js.uremote.meter;
}

module com.js.uremote {
    requires java.base;
    requires com.js.base;
    requires org.slf4j;
    exports com.js.uremote;
    exports com.js.uremote.device;
    exports com.js.uremote.recording;
    exports com.js.uremote.platform;
    exports com.js.uremote.mixer;
}

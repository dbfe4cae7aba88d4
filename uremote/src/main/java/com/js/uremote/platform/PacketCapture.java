package com.js.uremote.platform;

import java.io.IOException;
import java.util.function.BiConsumer;

/** Captures the UDP packets of one port on an interface. */
public interface PacketCapture {
    /**
     * Starts capturing; each packet's source IPv4 address and UDP payload go to the handler.
     * Closing the result stops the capture.
     */
    Session start(String interfaceName, int udpPort, BiConsumer<String, byte[]> handler) throws IOException;

    interface Session extends AutoCloseable {
        boolean isRunning();

        @Override
        void close();
    }
}

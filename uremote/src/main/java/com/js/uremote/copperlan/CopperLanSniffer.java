/*
 * Captures UDP packets on the discovery port of one interface. For each payload from which
 * VnmDiscovery reads an announced MAC, it records the packet's source IP against that MAC in the
 * registry. start() opens the capture session, isRunning() and close() work on whichever session
 * is current, and the volatile fields let other threads see what the handler has written.
 */
package com.js.uremote.copperlan;

import com.js.uremote.device.DeviceRegistry;
import com.js.uremote.network.VnmDiscovery;
import com.js.uremote.platform.PacketCapture;

import java.io.IOException;

/** Feeds the uTrack announcements and discovery replies seen on an interface (MAC, IP) to the registry. */
public final class CopperLanSniffer implements AutoCloseable {
    private final String interfaceName;
    private final DeviceRegistry registry;
    private final PacketCapture capture;
    private volatile PacketCapture.Session session;
    /**
     * Set by the first packet that announces a MAC and never cleared afterwards.
     */
    private volatile boolean observedDevice;

    public CopperLanSniffer(String interfaceName, DeviceRegistry registry, PacketCapture capture) {
        this.interfaceName = interfaceName;
        this.registry = registry;
        this.capture = capture;
    }

    public void start() throws IOException {
        session = capture.start(interfaceName, VnmDiscovery.PORT, (sourceIp, payload) -> {
            String mac = VnmDiscovery.announcedMac(payload);
            // Payloads that announce no MAC are dropped without touching the registry.
            if (mac != null) {
                registry.updateIp(mac, sourceIp);
                observedDevice = true;
            }
        });
    }

    public boolean isRunning() {
        // Read once into a local so that the null check and the call use the same session.
        PacketCapture.Session current = session;
        return current != null && current.isRunning();
    }

    public boolean hasObservedDevice() {
        return observedDevice;
    }

    @Override
    public void close() {
        PacketCapture.Session current = session;
        if (current != null) current.close();
    }
}

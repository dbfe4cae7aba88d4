package com.js.uremote.platform;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.List;

/** Finds the network interfaces that discovery runs on. */
public interface NetworkInterfaceProvider {
    /** The named interface; IOException when it does not exist or is down. */
    NetworkInterface select(String name) throws IOException;

    /** The interfaces discovery may use: up, not loopback or point-to-point, with an IPv4 address. */
    List<NetworkInterface> discoveryInterfaces() throws IOException;
}

package com.js.uremote.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Whether to connect to known devices by itself, and which devices are known, kept in a plain
 * text file: {@code autoConnect=true|false}, then one line per device: id, name and type, tab-separated.
 * A missing file is an empty one, with auto-connect on.
 */
public final class ConnectionPreferences {
    public record KnownDevice(String id, String name, DeviceType type) { }

    public record Snapshot(boolean autoConnect, List<KnownDevice> knownDevices) {
        public Snapshot {
            knownDevices = List.copyOf(knownDevices);
        }
    }

    private final Path file;
    private Snapshot snapshot;

    /** Reads the file; UncheckedIOException when it exists but cannot be read. */
    public ConnectionPreferences(Path file) {
        this.file = file;
        try {
            List<String> lines = Files.readAllLines(file);
            List<KnownDevice> known = new ArrayList<>();
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] fields = line.split("\t", -1);
                if (fields.length == 3) known.add(new KnownDevice(fields[0], fields[1], DeviceType.valueOf(fields[2])));
            }
            snapshot = new Snapshot(lines.isEmpty() || !lines.get(0).equals("autoConnect=false"), known);
        } catch (NoSuchFileException e) {
            snapshot = new Snapshot(true, List.of());
        } catch (IOException e) {
            throw new UncheckedIOException("Connection preferences cannot be read: " + file, e);
        }
    }

    /** The identity under which a device with this MAC is known, or null without a MAC. */
    public static String identity(String macAddress) {
        return macAddress == null || macAddress.isBlank() ? null : macAddress.trim().toUpperCase(Locale.ROOT);
    }

    public synchronized Snapshot snapshot() {
        return snapshot;
    }

    public synchronized void setAutoConnect(boolean enabled) throws IOException {
        write(new Snapshot(enabled, snapshot.knownDevices()));
    }

    public synchronized void remember(DeviceRecord device) throws IOException {
        String id = identity(device.getMacAddress());
        if (id == null) throw new IOException("A device without a MAC address cannot be remembered.");
        List<KnownDevice> known = new ArrayList<>(snapshot.knownDevices());
        known.removeIf(candidate -> candidate.id().equals(id));
        known.add(new KnownDevice(id, device.getName() == null ? "" : device.getName(), device.getDeviceType()));
        write(new Snapshot(snapshot.autoConnect(), known));
    }

    public synchronized void forget(String id) throws IOException {
        List<KnownDevice> known = new ArrayList<>(snapshot.knownDevices());
        known.removeIf(candidate -> candidate.id().equals(id));
        write(new Snapshot(snapshot.autoConnect(), known));
    }

    private void write(Snapshot updated) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("autoConnect=" + updated.autoConnect());
        for (KnownDevice device : updated.knownDevices()) {
            lines.add(device.id() + "\t" + device.name().replaceAll("[\t\r\n]", " ") + "\t" + device.type());
        }
        Files.write(file, lines);
        snapshot = updated;
    }
}

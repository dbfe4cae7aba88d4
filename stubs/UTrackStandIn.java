/*
 * STAND-IN for a uTrack24 / uTrack-X32 multitrack recorder, which we do not have. It is not
 * the device's firmware: a plain program that speaks the uTrack's CopperLan-style protocol on
 * a loopback address, keeps a pretend device's state in memory (settings, a pretend USB drive
 * with songs, folders and playlists, transport, mixer, meters) and answers from that state.
 *
 * Start: java stubs/UTrackStandIn.java [--address 127.0.0.2] [--name NAME] [--mac MAC]
 *                                     [--model 24|x32] [--role OFF|LEADER|FOLLOWER]
 *
 * Protocol choices that ../shared/PROTOCOL.md leaves open; the library follows them:
 * - Ports: control over TCP 7160; CopperLan UDP 7161 for discovery, announcements and object
 *   queries. Discovery requests are broadcast to the interface's broadcast address (for lo,
 *   127.255.255.255), which this stand-in receives on a socket bound to that address.
 * - Frame header: flags 0xB in app frames, 0x2 in device frames; request id u16 at 38, echoed
 *   in the reply (0 in frames the device pushes by itself); record count at 40; body at 44.
 *   Trailer: CRC-32 of all bytes before it, little-endian.
 * - UDP: 40 10 discovery -> 44 10 reply (MAC at 44, brand 50, model 52); 40 11 announcement
 *   request -> 44 11 broadcast announcement (same body); 40 23 object query (token at 16,
 *   request 1 = name, 4.. = catalog walk) -> object reply (see DeviceObjectIdentity);
 *   40 42 peer-MAC query (token at 16) -> the 72-byte peer-MAC reply; 40 37 -> the sync records.
 * - TCP: 40 01 REGISTER_APP -> 112-byte 44 01 reply, then the device pushes its state:
 *   a settings frame, the firmware version and the clock-source descriptor (44 23), a
 *   transport frame and a mixer frame. 40 37 requests carry property records (C2: selection
 *   id at +20, text at +24); the device applies them and answers with its state frames, the
 *   last one carrying the request id, or with an F0 60 error record. 40 23 requests carry a
 *   12-byte page request at 44: 40 09 clock-source list page (ClockSourceCatalog) or 40 0A
 *   listing page (offset u32 at 46, kind u32 at 52: 1 directory, 2 loaded playlist), answered
 *   with PlaylistPageDecoder's page block; an empty page ends a listing.
 * - Property ids of our own (text in C3 records): B0 06 device name; F0 00 transport
 *   (STOPPED, PLAYING, PAUSED, RECORDING); F0 01 title, 02 next title, 03 duration, 04 elapsed,
 *   05 remaining, 06 sample rate, 07 bit depth, 0A channels, 0B markers (id:seconds,...),
 *   0C preloading (0/1), 0D active channels (0,1,...); F0 10 recording (0/1), 11 take title,
 *   12 take seconds; F0 14 USB drive (UsbDriveStatus name), 15 format (UsbDriveFormatStatus
 *   name), 16 no songs (0/1); F0 20 sync role (OFF, LEADER, FOLLOWER), 21 sync presence text;
 *   F1 00 command (play, playfrom N, pause, resume, stop, next, previous, select N, record,
 *   loop S E, loopoff, save, load, format, mixer, mixersave, root, up, into N, refresh, song N,
 *   multitrack N, playlist N, exitplaylist); F2 01 browser directory; F2 02 loaded playlist
 *   path; A0..A3 nn mixer mute, solo, pan raw (0..127), fader raw (0..1023) of channel nn.
 * - Listing texts: directory items "D:", "S:", "M:" or "P:" + name (folder, song,
 *   multitrack, playlist); playlist entries "title|path|start action|delay seconds".
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class UTrackStandIn implements AutoCloseable {
    public static final int CONTROL_PORT = 7160;
    public static final int UDP_PORT = 7161;
    private static final int PAGE_SIZE = 16;
    private static final List<String> SAMPLE_RATES = List.of("44.1 kHz", "48 kHz", "88.2 kHz", "96 kHz");
    private static final List<String> CLOCK_SOURCES = List.of("Int. Clock", "Wordclock");
    private static final long CLOCK_LIST_ID = 0x51;

    /** A file or folder of the pretend drive; songs and multitracks have a duration. */
    private record Item(String name, char type, int seconds) { }

    private final String address;
    private final byte[] mac;
    private final int model;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final DatagramSocket broadcast;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Thread ticker;
    private final List<Thread> listeners = new ArrayList<>();
    private volatile boolean closed;

    // Test hooks: a registration reply of another size, and sessions without song metadata.
    private volatile int registerReplyLength = 112;
    private volatile int sessionsWithoutMetadata;
    private volatile String firmware = "4012";

    private final Map<Integer, String> settings = new LinkedHashMap<>();
    private Map<Integer, String> savedSettings;
    private int clockSource;
    private String syncRole;
    private String syncPresence = "";
    private final Map<String, List<Item>> drive = new LinkedHashMap<>();
    private String driveStatus = "PRESENT";
    private String formatStatus = "IDLE";
    private String cwd = "/";
    private String songPath;
    private List<String> queue = List.of();
    private String playlist = "";
    private String transport = "STOPPED";
    private long elapsedMillis;
    private long playingSince;
    private int loopStart;
    private int loopEnd;
    private int takes;
    private long recordingSince;
    private final int[][] mixer = new int[24][4];
    private final Map<String, int[][]> songMixers = new LinkedHashMap<>();

    public UTrackStandIn(String address, String name, String mac, int model, String syncRole) throws IOException {
        this.address = address;
        this.mac = HexFormat.of().parseHex(mac.replace(":", ""));
        this.model = model;
        this.syncRole = syncRole;
        settings.put(0xb000, CLOCK_SOURCES.get(0));
        settings.put(0xb001, "Play");
        settings.put(0xb002, dateTime(LocalDateTime.now()));
        settings.put(0xb003, "Off");
        settings.put(0xb004, address);
        settings.put(0xb005, "255.0.0.0");
        settings.put(0xb006, name);
        settings.put(0xb102, "48 kHz");
        settings.put(0xb103, "24-bit");
        settings.put(0xb104, "24 Ch");
        settings.put(0xb105, "Off");
        settings.put(0xb200, "Off");
        settings.put(0xb201, "0dB");
        settings.put(0xb202, "0");
        settings.put(0xb203, "Continuous");
        settings.put(0xb204, "1-2");
        settings.put(0xb205, "1-2");
        settings.put(0xb207, "Off");
        drive.put("/", new ArrayList<>(List.of(new Item("Songs", 'D', 0), new Item("Multitracks", 'D', 0),
                new Item("Archive", 'D', 0), new Item("#PLAYLISTS", 'D', 0))));
        drive.put("/Songs/", new ArrayList<>(List.of(new Item("Intro.wav", 'S', 95),
                new Item("Ballad.wav", 'S', 240), new Item("Finale.wav", 'S', 180))));
        drive.put("/Multitracks/", new ArrayList<>(List.of(new Item("Live Set", 'M', 300))));
        List<Item> archive = new ArrayList<>();
        for (int i = 1; i <= 40; i++) archive.add(new Item(String.format("Demo %02d.wav", i), 'S', 60 + i));
        drive.put("/Archive/", archive);
        drive.put("/#PLAYLISTS/", new ArrayList<>(List.of(new Item("Evening.play", 'P', 0))));
        load("/Songs/Intro.wav");
        for (int[] channel : mixer) {
            channel[2] = 64;
            channel[3] = 800;
        }
        InetAddress own = InetAddress.getByName(address);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(own, CONTROL_PORT));
        udp = new DatagramSocket(new InetSocketAddress(own, UDP_PORT));
        udp.setBroadcast(true);
        broadcast = new DatagramSocket(null);
        broadcast.setReuseAddress(true);
        broadcast.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), UDP_PORT));
        listeners.add(start(this::acceptLoop, "stand-in-accept"));
        listeners.add(start(() -> udpLoop(udp), "stand-in-udp"));
        listeners.add(start(() -> udpLoop(broadcast), "stand-in-broadcast"));
        ticker = start(this::tickLoop, "stand-in-clock");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--address", "127.0.0.2", "--name", "uTrack Stand-in",
                "--mac", "02:00:00:00:00:02", "--model", "24", "--role", "OFF"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        UTrackStandIn device = new UTrackStandIn(options.get("--address"), options.get("--name"), options.get("--mac"),
                options.get("--model").equalsIgnoreCase("x32") ? 4 : 1, options.get("--role"));
        System.out.println("uTrack stand-in '" + options.get("--name") + "' on " + options.get("--address")
                + " (TCP " + CONTROL_PORT + ", UDP " + UDP_PORT + "); Ctrl-C stops it");
        device.ticker.join();
    }

    private static Thread start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Test hooks

    /** Drops every control connection, as a device that restarts or loses its link. */
    public void dropConnections() {
        for (Client client : clients) client.close();
    }

    public void setRegisterReplyLength(int length) { registerReplyLength = length; }

    public void setSessionsWithoutMetadata(int sessions) { sessionsWithoutMetadata = sessions; }

    /** The four-digit firmware version that the next sessions report. */
    public void setFirmware(String version) { firmware = version; }

    public synchronized void setSync(String role, String presence) {
        syncRole = role;
        syncPresence = presence;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        ticker.interrupt();
        server.close();
        udp.close();
        broadcast.close();
        dropConnections();
        for (Thread listener : listeners) {
            try {
                listener.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // UDP: discovery, announcements and object queries

    private void udpLoop(DatagramSocket socket) {
        byte[] buffer = new byte[4200];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] request = Arrays.copyOf(buffer, packet.getLength());
                if (!valid(request)) continue;
                byte[] reply = udpReply(request);
                if (reply != null) udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!closed) System.err.println("stand-in UDP: " + e);
            }
        }
    }

    private byte[] udpReply(byte[] request) throws IOException {
        byte[] token = Arrays.copyOfRange(request, 16, 20);
        int requestId = u16(request, 38);
        switch (HexFormat.of().formatHex(request, 6, 8)) {
            case "4010":
                return frame("4410", 0, 0, identityBody());
            case "4011":
                byte[] announcement = frame("4411", 0, 0, identityBody());
                udp.send(new DatagramPacket(announcement, announcement.length,
                        InetAddress.getByName("127.255.255.255"), UDP_PORT));
                return null;
            case "4023":
                byte[] name = settings.get(0xb006).getBytes(StandardCharsets.UTF_8);
                byte[] body = new byte[28 + name.length];
                body[0] = 1;
                body[1] = 0x23;
                body[2] = 2;
                body[3] = 0x10;
                word(body, 4, body.length);
                word(body, 6, requestId);
                word(body, 8, 0x0e);
                word(body, 10, model);
                System.arraycopy(token, 0, body, 12, 4);
                System.arraycopy(mac, 2, body, 16, 4);
                System.arraycopy(mac, 0, body, 20, 6);
                word(body, 26, name.length);
                System.arraycopy(name, 0, body, 28, name.length);
                byte[] reply = frame("4423", requestId, 1, body);
                System.arraycopy(token, 0, reply, 16, 4);
                return checksum(reply);
            case "4042":
                byte[] peer = frame("4442", 0, 0, new byte[24]);
                System.arraycopy(token, 0, peer, 28, 4);
                System.arraycopy(token, 0, peer, 52, 4);
                System.arraycopy(HexFormat.of().parseHex("204202101c00000001000100"), 0, peer, 40, 12);
                System.arraycopy(HexFormat.of().parseHex("000005140000"), 0, peer, 56, 6);
                System.arraycopy(mac, 0, peer, 62, 6);
                return checksum(peer);
            case "4037":
                synchronized (this) {
                    return frame("4437", requestId, 2, concat(text(0xf020, syncRole), text(0xf021, syncPresence)));
                }
            default:
                return null;
        }
    }

    private byte[] identityBody() {
        byte[] body = new byte[10];
        System.arraycopy(mac, 0, body, 0, 6);
        word(body, 6, 0x0e);
        word(body, 8, model);
        return body;
    }

    // TCP: the control connection

    private final class Client {
        final Socket socket;
        final OutputStream out;
        boolean withoutMetadata;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(byte[]... frames) {
            try {
                synchronized (out) {
                    for (byte[] frame : frames) out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Client client = new Client(socket);
                start(() -> serve(client), "stand-in-client");
            } catch (IOException e) {
                if (!closed) System.err.println("stand-in accept: " + e);
            }
        }
    }

    private void serve(Client client) {
        try (InputStream in = new BufferedInputStream(client.socket.getInputStream())) {
            byte[] frame = readFrame(in);
            if (frame == null || !HexFormat.of().formatHex(frame, 6, 8).equals("4001")) return;
            client.send(frame("4401", 0, 0, new byte[registerReplyLength - 48]));
            synchronized (this) {
                client.withoutMetadata = sessionsWithoutMetadata > 0;
                if (client.withoutMetadata) sessionsWithoutMetadata--;
                client.send(settingsFrame(0), firmwareFrame(), clockDescriptorFrame(),
                        transportFrame(0, client.withoutMetadata), mixerFrame(0));
            }
            clients.add(client);
            while (!closed && (frame = readFrame(in)) != null) {
                if (!valid(frame)) continue;
                int requestId = u16(frame, 38);
                String type = HexFormat.of().formatHex(frame, 6, 8);
                synchronized (this) {
                    if (type.equals("4023")) {
                        client.send(pageFrame(requestId, frame));
                    } else if (type.equals("4037")) {
                        String error = apply(frame);
                        client.send(error != null ? frame("4437", requestId, 1, text(0xf060, error))
                                : concat(settingsFrame(0), transportFrame(0, client.withoutMetadata),
                                mixerFrame(requestId)));
                    }
                }
            }
        } catch (IOException e) {
            // The app went away.
        } finally {
            client.close();
        }
    }

    /** Applies the request's records; the error text when one is refused. */
    private String apply(byte[] request) {
        for (int at = 44; at + 24 <= request.length - 4; at++) {
            if (u16(request, at) != 0x37c8 || u16(request, at + 2) != 0x1000) continue;
            int length = u16(request, at + 4);
            int property = u16(request, at + 14);
            String value = new String(request, at + 24, u16(request, at + 22), StandardCharsets.UTF_8);
            String error = property == 0xf100 ? command(value) : set(property, u16(request, at + 20), value);
            if (error != null) return error;
            at += length - 1;
        }
        return null;
    }

    private String set(int property, int selection, String value) {
        if (property >= 0xa000 && property < 0xa400) {
            int channel = property & 0xff;
            if (channel >= 24) return "No such channel";
            mixer[channel][(property >> 8) & 0xf] = Integer.parseInt(value);
            return null;
        }
        if (!settings.containsKey(property)) return "Unknown setting";
        if (property == 0xb000) {
            if (selection >= CLOCK_SOURCES.size()) return "Clock source not available";
            clockSource = selection;
            value = CLOCK_SOURCES.get(selection);
        }
        if (property == 0xb102 && !SAMPLE_RATES.contains(value)) return "Sample rate not supported";
        settings.put(property, value);
        return null;
    }

    private String command(String text) {
        String[] words = text.split(" ");
        int number = words.length > 1 ? Integer.parseInt(words[1]) : -1;
        Item song = songPath == null ? null : find(songPath);
        switch (words[0]) {
            case "play", "playfrom" -> {
                if (song == null) return "No song loaded";
                if (number > song.seconds()) return "Position beyond the end of the song";
                if (transport.equals("RECORDING")) return "Recording";
                elapsedMillis = Math.max(0, number) * 1000L;
                playingSince = System.nanoTime();
                transport = "PLAYING";
            }
            case "pause" -> {
                if (!transport.equals("PLAYING")) return "Not playing";
                elapsedMillis = elapsed();
                transport = "PAUSED";
            }
            case "resume" -> {
                if (!transport.equals("PAUSED")) return "Not paused";
                playingSince = System.nanoTime();
                transport = "PLAYING";
            }
            case "stop" -> stop();
            case "next", "previous", "select" -> {
                if (song == null) return "No song loaded";
                int index = words[0].equals("select") ? number
                        : queue.indexOf(songPath) + (words[0].equals("next") ? 1 : -1);
                if (words[0].equals("select") && playlist.isEmpty()) return "No playlist loaded";
                if (index < 0 || index >= queue.size()) return "No such song";
                boolean playing = transport.equals("PLAYING");
                load(queue.get(index));
                if (playing) command("play");
            }
            case "record" -> {
                if (!transport.equals("STOPPED")) return "Stop playback before recording";
                if (!driveStatus.equals("PRESENT")) return "No USB drive";
                takes++;
                recordingSince = System.nanoTime();
                transport = "RECORDING";
            }
            case "loop" -> {
                int end = Integer.parseInt(words[2]);
                if (song == null || end > song.seconds()) return "Loop beyond the end of the song";
                loopStart = number;
                loopEnd = end;
            }
            case "loopoff" -> loopStart = loopEnd = 0;
            case "save" -> savedSettings = new LinkedHashMap<>(settings);
            case "load" -> {
                if (savedSettings == null) return "No saved settings";
                settings.putAll(savedSettings);
            }
            case "format" -> {
                if (!transport.equals("STOPPED")) return "Stop the transport first";
                formatStatus = "FORMATTING";
                driveStatus = "CHANGING";
                start(this::format, "stand-in-format");
            }
            case "mixer" -> { }
            case "mixersave" -> {
                if (songPath == null) return "No song loaded";
                songMixers.put(songPath, copy(mixer));
            }
            case "root" -> cwd = "/";
            case "up" -> cwd = cwd.equals("/") ? "/" : cwd.substring(0, cwd.lastIndexOf('/', cwd.length() - 2) + 1);
            case "into" -> {
                Item item = item(number, 'D');
                if (item == null) return "Not a folder";
                cwd = cwd + item.name() + "/";
            }
            case "refresh" -> { }
            case "song", "multitrack" -> {
                Item item = item(number, words[0].equals("song") ? 'S' : 'M');
                if (item == null) return "Not a " + words[0];
                stop();
                load(cwd + item.name());
            }
            case "playlist" -> {
                Item item = item(number, 'P');
                if (item == null) return "Not a playlist";
                stop();
                playlist = cwd + item.name();
                load(playlistEntries().get(0)[1]);
            }
            case "exitplaylist" -> {
                if (playlist.isEmpty()) return "No playlist loaded";
                playlist = "";
                if (songPath != null) load(songPath);
            }
            default -> {
                return "Unknown command";
            }
        }
        return null;
    }

    private Item item(int index, char type) {
        List<Item> items = drive.getOrDefault(cwd, List.of());
        return index >= 0 && index < items.size() && items.get(index).type() == type ? items.get(index) : null;
    }

    private Item find(String path) {
        int slash = path.lastIndexOf('/');
        return drive.getOrDefault(path.substring(0, slash + 1), List.of()).stream()
                .filter(item -> item.name().equals(path.substring(slash + 1))).findFirst().orElse(null);
    }

    /** Selects a song; the queue is the loaded playlist, else the songs of its folder. */
    private void load(String path) {
        songPath = path;
        elapsedMillis = 0;
        loopStart = loopEnd = 0;
        if (!playlist.isEmpty()) {
            queue = playlistEntries().stream().map(entry -> entry[1]).toList();
        } else {
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            queue = drive.getOrDefault(folder, List.of()).stream().filter(item -> item.type() != 'D')
                    .map(item -> folder + item.name()).toList();
        }
        int[][] saved = songMixers.get(path);
        if (saved != null) for (int i = 0; i < 24; i++) mixer[i] = saved[i].clone();
    }

    /** The entries of the loaded playlist: title, path, start action, delay. */
    private List<String[]> playlistEntries() {
        return List.of(new String[] {"Intro", "/Songs/Intro.wav", "0", "0"},
                new String[] {"Ballad", "/Songs/Ballad.wav", "1", "5"},
                new String[] {"Finale", "/Songs/Finale.wav", "2", "0"});
    }

    private void stop() {
        if (transport.equals("RECORDING")) {
            String take = "Take " + takes + ".wav";
            if (!drive.containsKey("/Songs/")) {
                drive.get("/").add(new Item("Songs", 'D', 0));
                drive.put("/Songs/", new ArrayList<>());
            }
            drive.get("/Songs/").add(new Item(take, 'S', (int) ((System.nanoTime() - recordingSince) / 1_000_000_000L)));
            transport = "STOPPED";
            load("/Songs/" + take);
        }
        transport = "STOPPED";
        elapsedMillis = 0;
    }

    private void format() {
        sleep(1000);
        synchronized (this) {
            drive.replaceAll((folder, items) -> new ArrayList<>());
            drive.keySet().removeIf(folder -> !folder.equals("/"));
            cwd = "/";
            playlist = "";
            songPath = null;
            queue = List.of();
            formatStatus = "FORMATTED";
            driveStatus = "PRESENT";
            push(settingsFrame(0));
            for (Client client : clients) client.send(transportFrame(0, client.withoutMetadata));
        }
    }

    private long elapsed() {
        return transport.equals("PLAYING") ? elapsedMillis + (System.nanoTime() - playingSince) / 1_000_000L
                : elapsedMillis;
    }

    // The clock: playback position, loops, song ends, recording and meters

    private void tickLoop() {
        long lastSecond = -1;
        while (!closed) {
            sleep(100);
            synchronized (this) {
                Item song = songPath == null ? null : find(songPath);
                if (transport.equals("PLAYING") && song != null) {
                    if (loopEnd > loopStart && elapsed() >= loopEnd * 1000L) {
                        elapsedMillis = loopStart * 1000L;
                        playingSince = System.nanoTime();
                    } else if (elapsed() >= song.seconds() * 1000L) {
                        stop();
                    }
                }
                long second = transport.equals("RECORDING") ? (System.nanoTime() - recordingSince) / 1_000_000_000L
                        : elapsed() / 1000;
                if (second != lastSecond) {
                    lastSecond = second;
                    for (Client client : clients) client.send(transportFrame(0, client.withoutMetadata));
                }
                push(meterFrame());
            }
        }
    }

    private void push(byte[] frame) {
        for (Client client : clients) client.send(frame);
    }

    private byte[] meterFrame() {
        boolean sounding = transport.equals("PLAYING") || transport.equals("RECORDING");
        boolean anySolo = Arrays.stream(mixer).anyMatch(channel -> channel[1] != 0);
        byte[] records = new byte[26 * 36];
        for (int channel = 0; channel < 26; channel++) {
            int at = channel * 36;
            records[at] = (byte) 0xc8;
            records[at + 1] = 0x37;
            records[at + 3] = 0x10;
            word(records, at + 4, 36);
            records[at + 8] = (byte) 0xc1;
            records[at + 12] = 1;
            records[at + 14] = (byte) channel;
            records[at + 15] = (byte) 0xe0;
            word(records, at + 32, 2);
            int level = 0;
            if (sounding && channel < 24 && mixer[channel][0] == 0 && (!anySolo || mixer[channel][1] != 0)) {
                level = mixer[channel][3] * 40 + (int) (System.nanoTime() / 1_000_000L % 1000);
            }
            word(records, at + 34, level);
        }
        return frame("4437", 0, 26, records);
    }

    // State frames

    private byte[] settingsFrame(int requestId) {
        List<byte[]> records = new ArrayList<>();
        settings.forEach((property, value) -> records.add(property == 0xb000
                ? selection(property, clockSource, value) : text(property, value)));
        records.add(text(0xf014, driveStatus));
        records.add(text(0xf015, formatStatus));
        records.add(text(0xf016, queue.isEmpty() ? "1" : "0"));
        records.add(text(0xf020, syncRole));
        records.add(text(0xf021, syncPresence));
        return frame("4437", requestId, records.size(), concat(records.toArray(byte[][]::new)));
    }

    private byte[] transportFrame(int requestId, boolean withoutMetadata) {
        Item song = songPath == null ? null : find(songPath);
        int duration = song == null ? -1 : song.seconds();
        int elapsed = song == null ? -1 : (int) (elapsed() / 1000);
        int next = song == null ? 0 : queue.indexOf(songPath) + 1;
        List<byte[]> records = new ArrayList<>(List.of(text(0xf000, transport),
                text(0xf003, Integer.toString(duration)), text(0xf004, Integer.toString(elapsed)),
                text(0xf005, Integer.toString(song == null ? -1 : duration - elapsed)),
                text(0xf006, settings.get(0xb102)), text(0xf007, settings.get(0xb103)),
                text(0xf00a, song != null && song.type() == 'M' ? "24 Ch" : "2 Ch"),
                text(0xf00b, song != null && song.seconds() > 120 ? "1:30,2:120" : ""), text(0xf00c, "0"),
                text(0xf00d, song != null && song.type() == 'M' ? "0,1,2,3,4,5,6,7" : "0,1"),
                text(0xf008, Integer.toString(loopStart)), text(0xf009, Integer.toString(loopEnd)),
                text(0xf013, loopEnd > loopStart && elapsed >= loopStart && elapsed < loopEnd ? "1" : "0"),
                text(0xf010, transport.equals("RECORDING") ? "1" : "0"),
                text(0xf011, transport.equals("RECORDING") ? "Take " + takes : ""),
                text(0xf012, transport.equals("RECORDING")
                        ? Long.toString((System.nanoTime() - recordingSince) / 1_000_000_000L) : "0"),
                text(0xf201, cwd), text(0xf202, playlist)));
        if (!withoutMetadata) {
            records.add(text(0xf001, song == null ? "" : title(songPath)));
            records.add(text(0xf002, next > 0 && next < queue.size() ? title(queue.get(next)) : ""));
        }
        return frame("4437", requestId, records.size(), concat(records.toArray(byte[][]::new)));
    }

    private static String title(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.wav$", "");
    }

    private byte[] mixerFrame(int requestId) {
        byte[][] records = new byte[96][];
        for (int i = 0; i < 96; i++) {
            records[i] = text(0xa000 | (i / 24) << 8 | i % 24, Integer.toString(mixer[i % 24][i / 24]));
        }
        return frame("4437", requestId, records.length, concat(records));
    }

    private byte[] firmwareFrame() {
        byte[] body = new byte[26];
        System.arraycopy(HexFormat.of().parseHex("01230210"), 0, body, 0, 4);
        word(body, 4, body.length);
        System.arraycopy(HexFormat.of().parseHex("160102000400"), 0, body, 16, 6);
        System.arraycopy(firmware.getBytes(StandardCharsets.US_ASCII), 0, body, 22, 4);
        return frame("4423", 0, 1, body);
    }

    private byte[] clockDescriptorFrame() {
        byte[] name = "Clock Source".getBytes(StandardCharsets.UTF_8);
        int tail = 26 + ((name.length + 1) & ~1);
        byte[] body = new byte[tail + 34];
        System.arraycopy(HexFormat.of().parseHex("01230210"), 0, body, 0, 4);
        word(body, 4, body.length);
        System.arraycopy(HexFormat.of().parseHex("000019017e18"), 0, body, 18, 6);
        word(body, 24, name.length);
        System.arraycopy(name, 0, body, 26, name.length);
        System.arraycopy(HexFormat.of().parseHex("ffff0400020000b00000"), 0, body, tail, 10);
        System.arraycopy(HexFormat.of().parseHex("00040900"), 0, body, tail + 26, 4);
        word(body, tail + 30, (int) CLOCK_LIST_ID);
        return frame("4423", 0, 1, body);
    }

    /** Answers a clock-source list page or a listing page request. */
    private byte[] pageFrame(int requestId, byte[] request) {
        int offset = u16(request, 46);
        List<Integer> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        boolean clock = request[44] == 0x40 && request[45] == 0x09;
        if (clock) {
            if (offset < CLOCK_SOURCES.size()) {
                ids.add(offset);
                texts.add(CLOCK_SOURCES.get(offset));
            }
        } else if (u16(request, 52) == 1) {
            List<Item> items = drive.getOrDefault(cwd, List.of());
            for (int i = offset; i < Math.min(items.size(), offset + PAGE_SIZE); i++) {
                ids.add(i);
                texts.add(items.get(i).type() + ":" + items.get(i).name());
            }
        } else if (!playlist.isEmpty()) {
            List<String[]> entries = playlistEntries();
            for (int i = offset; i < Math.min(entries.size(), offset + PAGE_SIZE); i++) {
                ids.add(i);
                texts.add(String.join("|", entries.get(i)));
            }
        }
        byte[] block = new byte[ids.size() * 2 + 2];
        for (int i = 0; i < ids.size(); i++) word(block, i * 2, ids.get(i));
        word(block, ids.size() * 2, ids.size());
        for (int i = 0; i < texts.size(); i++) {
            byte[] value = texts.get(i).getBytes(StandardCharsets.UTF_8);
            byte[] entry = new byte[2 + value.length + ((value.length & 1) != 0 && i + 1 < texts.size() ? 1 : 0)];
            word(entry, 0, value.length);
            System.arraycopy(value, 0, entry, 2, value.length);
            block = concat(block, entry);
        }
        byte[] head;
        if (clock && ids.isEmpty()) {
            head = new byte[24];
        } else if (clock) {
            head = new byte[30];
            System.arraycopy(HexFormat.of().parseHex("220006c0"), 0, head, 20, 4);
            word(head, 24, (int) CLOCK_LIST_ID);
            word(head, 28, ids.size());
        } else {
            head = new byte[26];
            System.arraycopy(HexFormat.of().parseHex("220006c01a00"), 0, head, 16, 6);
            word(head, 22, offset);
            word(head, 24, ids.size());
        }
        byte[] body = clock && ids.isEmpty() ? head : concat(head, block);
        System.arraycopy(HexFormat.of().parseHex("01230210"), 0, body, 0, 4);
        word(body, 4, body.length);
        word(body, 6, requestId);
        return frame("4423", requestId, 1, body);
    }

    // Records and frames

    /** A text property record (C3, length prefix width 4). */
    private static byte[] text(int property, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[22 + bytes.length];
        record[0] = (byte) 0xc8;
        record[1] = 0x37;
        record[3] = 0x10;
        word(record, 4, record.length);
        record[8] = (byte) 0xc3;
        record[12] = 4;
        word(record, 14, property);
        word(record, 20, bytes.length);
        System.arraycopy(bytes, 0, record, 22, bytes.length);
        return record;
    }

    /** A selection record (C2, length prefix width 2): selected id and its text. */
    private static byte[] selection(int property, int id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[24 + bytes.length];
        System.arraycopy(HexFormat.of().parseHex("c8370010"), 0, record, 0, 4);
        word(record, 4, record.length);
        System.arraycopy(HexFormat.of().parseHex("c20004000200"), 0, record, 8, 6);
        word(record, 14, property);
        word(record, 20, id);
        word(record, 22, bytes.length);
        System.arraycopy(bytes, 0, record, 24, bytes.length);
        return record;
    }

    private static byte[] frame(String type, int requestId, int records, byte[] body) {
        byte[] frame = new byte[44 + body.length + 4];
        frame[0] = (byte) 0xef;
        frame[1] = 0x51;
        word(frame, 2, 0x2000 | (frame.length - 8));
        frame[5] = 1;
        System.arraycopy(HexFormat.of().parseHex(type), 0, frame, 6, 2);
        word(frame, 38, requestId);
        word(frame, 40, records);
        System.arraycopy(body, 0, frame, 44, body.length);
        return checksum(frame);
    }

    private static byte[] checksum(byte[] frame) {
        CRC32 crc = new CRC32();
        crc.update(frame, 0, frame.length - 4);
        for (int i = 0; i < 4; i++) frame[frame.length - 4 + i] = (byte) (crc.getValue() >>> (8 * i));
        return frame;
    }

    private static boolean valid(byte[] frame) {
        return frame.length >= 48 && Arrays.equals(checksum(frame.clone()), frame);
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] header = in.readNBytes(4);
        if (header.length < 4) return null;
        int length = ((header[2] & 0xff) | ((header[3] & 0x0f) << 8)) + 8;
        byte[] frame = Arrays.copyOf(header, length);
        return in.readNBytes(frame, 4, length - 4) < length - 4 ? null : frame;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[Arrays.stream(parts).mapToInt(part -> part.length).sum()];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    private static int[][] copy(int[][] values) {
        return Arrays.stream(values).map(int[]::clone).toArray(int[][]::new);
    }

    private static String dateTime(LocalDateTime value) {
        return String.format("%d:%d:%d:%d:%d:%d", value.getYear() % 100, value.getMonthValue(), value.getDayOfMonth(),
                value.getHour(), value.getMinute(), value.getSecond());
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
    }

    private static void word(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >>> 8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

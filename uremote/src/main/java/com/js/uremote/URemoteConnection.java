/*
 * Runs one TCP control session with a device. connect() opens the socket, sends a registration
 * frame and checks the reply, then hands the stream to a daemon reader thread. That thread scans
 * the incoming frames, decodes property records and meter levels into volatile state fields, and
 * fires listeners only when a value changes. request() matches each reply to its request through
 * an id stored in pending, and handle() completes that entry when a frame carrying the id arrives.
 * Paged browser and playlist listings are loaded on a separate single thread, because they wait
 * for replies that only the reader thread can deliver. cancel() and close() end the session;
 * readLoop reports the loss only when the app did not close the session itself.
 */
package com.js.uremote;

import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserListener;
import com.js.uremote.copperlan.CopperLanHandshake;
import com.js.uremote.device.ClockSource;
import com.js.uremote.device.ClockSourceChoices;
import com.js.uremote.device.DeviceRecord;
import com.js.uremote.device.DeviceSettings;
import com.js.uremote.device.DeviceSettingsListener;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.device.UsbDriveFormatListener;
import com.js.uremote.device.UsbDriveFormatStatus;
import com.js.uremote.device.UsbDriveStatus;
import com.js.uremote.device.UsbDriveStatusListener;
import com.js.uremote.logging.CallbackFailureLogger;
import com.js.uremote.meter.MeterListener;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerFrameDecoder;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.mixer.MixerListener;
import com.js.uremote.playback.LoopFrameDecoder;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackInfo;
import com.js.uremote.playback.PlaybackListener;
import com.js.uremote.playback.PlaybackMarker;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistListener;
import com.js.uremote.playlist.PlaylistPageDecoder;
import com.js.uremote.playlist.PlaylistSong;
import com.js.uremote.playlist.PlaylistStartAction;
import com.js.uremote.playlist.PlaylistStatus;
import com.js.uremote.recording.RecordingInfo;
import com.js.uremote.recording.RecordingListener;
import com.js.uremote.transport.TransportListener;
import com.js.uremote.transport.TransportState;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One control session with a uTrack over TCP: registration, the state the device pushes,
 * and the app's requests. The wire choices are stated at the top of stubs/UTrackStandIn.java.
 */
public final class URemoteConnection implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(URemoteConnection.class);

    public static final int CONTROL_PORT = 7160;
    /**
     * The registration reply must be exactly this many bytes, header included, or connect() fails.
     */
    private static final int REGISTER_REPLY_LENGTH = 112;
    /**
     * This timeout covers the TCP connect, the registration read, awaitReady() and the wait for
     * each request's reply.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * These are property ids, read from the 16-bit field at record offset 14; the value map built
     * in handle() is keyed by them.
     */
    private static final int DEVICE_NAME = 0xb006;
    private static final int TRANSPORT = 0xf000;
    private static final int RECORDING = 0xf010;
    private static final int USB_DRIVE = 0xf014;
    private static final int USB_FORMAT = 0xf015;
    private static final int NO_SONGS = 0xf016;
    private static final int SYNC_ROLE = 0xf020;
    private static final int SYNC_PRESENCE = 0xf021;
    /**
     * Commands are sent as text values of this property.
     */
    private static final int COMMAND = 0xf100;
    private static final int BROWSER_PATH = 0xf201;
    private static final int PLAYLIST_PATH = 0xf202;
    /**
     * Base for mixer properties: setMixer ORs the kind into bits 8 to 11 and the channel into the
     * low bits, so fader (kind 3) on channel 5 gives 0xa305.
     */
    private static final int MIXER = 0xa000;
    /**
     * The raw ranges and dB bounds below convert the user-facing pan and fader values into the
     * integers sent to the device.
     */
    private static final int PAN_RAW_MAX = 127;
    private static final int FADER_RAW_MAX = 1023;
    private static final double FADER_MIN_DB = -90;
    private static final double FADER_MAX_DB = 10;

    private final DeviceRecord device;
    /**
     * Guards the closed/connected/connecting transitions, and keeps request-id allocation together
     * with its registration in pending.
     */
    private final Object lock = new Object();
    /**
     * Serialises writes, so frames sent from the reader thread, the listing thread and callers
     * never interleave on the stream.
     */
    private final Object sendLock = new Object();
    /**
     * Released by the first settings property in the 0xb0xx range, or by cancel() so that waiters
     * wake up.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Maps request id to the future that handle() completes with the matching frame.
     */
    private final Map<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    /**
     * A single daemon thread, so listings load one at a time and never on the reader thread.
     */
    private final ExecutorService pages = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "uremote-pages");
        thread.setDaemon(true);
        return thread;
    });
    private final ClockSourceCatalog clockSources = new ClockSourceCatalog();
    /**
     * Published before the blocking connect, so that cancel() from another thread can close a
     * socket that is still connecting.
     */
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * Makes the missing-metadata check run only for the first transport value of the session.
     */
    private volatile boolean transportSeen;
    /**
     * Not volatile; it is only touched inside nextRequestId(), and every caller holds lock.
     */
    private int nextRequestId;
    /**
     * Both handlers start as no-ops, so they can be run without null checks.
     */
    private volatile Runnable connectionLostHandler = () -> { };
    private volatile Runnable playbackMetadataFailureHandler = () -> { };

    private volatile DeviceSettings settings = DeviceSettings.unknown();
    private volatile TransportState transportState = TransportState.UNKNOWN;
    private volatile PlaybackInfo playbackInfo = PlaybackInfo.unknown();
    private volatile LoopInfo loopInfo = LoopInfo.unknown();
    private volatile RecordingInfo recordingInfo = RecordingInfo.unknown();
    private volatile UsbDriveStatus usbDriveStatus = UsbDriveStatus.UNKNOWN;
    private volatile UsbDriveFormatStatus usbDriveFormatStatus = UsbDriveFormatStatus.UNKNOWN;
    private volatile boolean noSongsAvailable;
    private volatile String browserPath;
    private volatile BrowserDirectory browserDirectory = BrowserDirectory.unknown();
    private volatile String playlistPath;
    private volatile PlaylistInfo playlistInfo = PlaylistInfo.unknown();
    /**
     * Stays null until a frame with meter records arrives.
     */
    private volatile MeterSnapshot meterSnapshot;
    /**
     * Holds 26 slots indexed by the low byte of a meter property: the latest raw level, and a
     * per-slot count of how often it was updated.
     */
    private final int[] meterValues = new int[26];
    private final long[] meterRevisions = new long[26];
    private volatile MixerInfo mixerInfo = MixerInfo.unknown();
    private volatile SyncStatus syncStatus = SyncStatus.unknown();

    /**
     * Copy-on-write lists let listeners be added or removed from any thread while fire() iterates.
     */
    private final List<TransportListener> transportListeners = new CopyOnWriteArrayList<>();
    private final List<RecordingListener> recordingListeners = new CopyOnWriteArrayList<>();
    private final List<PlaybackListener> playbackListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceSettingsListener> deviceSettingsListeners = new CopyOnWriteArrayList<>();
    private final List<UsbDriveFormatListener> usbDriveFormatListeners = new CopyOnWriteArrayList<>();
    private final List<UsbDriveStatusListener> usbDriveStatusListeners = new CopyOnWriteArrayList<>();
    private final List<BrowserListener> browserListeners = new CopyOnWriteArrayList<>();
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    private final List<MeterListener> meterListeners = new CopyOnWriteArrayList<>();
    private final List<MixerListener> mixerListeners = new CopyOnWriteArrayList<>();

    public URemoteConnection(DeviceRecord device) {
        this.device = Objects.requireNonNull(device, "device");
    }

    /** Opens the control connection and registers; the device then pushes its state. */
    public void connect() throws IOException {
        // A connection object is single-use: connect() is refused after close, after a success, or
        // while another connect is running.
        synchronized (lock) {
            if (closed || connected || connecting) throw new IOException("Connection already used");
            connecting = true;
        }
        try {
            Socket opened = new Socket();
            socket = opened;
            // Catches a cancel() that ran before the socket was published, which would otherwise
            // have had nothing to close.
            if (closed) throw new IOException("Connection cancelled");
            opened.connect(new InetSocketAddress(device.getIpAddress(), CONTROL_PORT), TIMEOUT_MS);
            // This read timeout only bounds the registration reply; it is reset to 0 once
            // registration has succeeded.
            opened.setSoTimeout(TIMEOUT_MS);
            opened.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(opened.getInputStream());
            out = opened.getOutputStream();
            // The registration frame has type "4001", request id 0, no records and an empty body.
            send(CopperLanHandshake.frame("4001", 0, 0, new byte[0]));
            // The reply is read here, on the calling thread, before the reader thread exists.
            byte[] reply = readFrame(in);
            if (reply == null || reply.length != REGISTER_REPLY_LENGTH) {
                throw new IOException("REGISTER_APP kreeg geen 112-byte antwoord (kreeg "
                        + (reply == null ? "niets" : reply.length + " bytes") + ")");
            }
            // With the timeout at 0 the reader blocks indefinitely, so a quiet device is not
            // treated as a lost connection.
            opened.setSoTimeout(0);
            // Checking closed again under the lock means a cancel() during registration wins, and
            // connected never becomes true afterwards.
            synchronized (lock) {
                if (closed) throw new IOException("Connection cancelled");
                connected = true;
            }
            // The reader keeps using the same buffered stream, so any bytes already buffered after
            // the reply are not lost.
            Thread reader = new Thread(() -> readLoop(in), "uremote-reader");
            reader.setDaemon(true);
            reader.start();
            LOG.info("uTrack connected: {} [{}]", device.getName(), device.getIpAddress());
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        } finally {
            connecting = false;
        }
    }

    /** Returns once the device's settings have arrived. */
    public void awaitReady() throws IOException {
        // Also allowed while connect() is still running on another thread.
        if (!connected && !connecting) throw new IOException("uTrack not connected");
        try {
            // The latch can also be released by cancel(), so the connected check below tells a
            // real arrival apart from a closed session.
            if (!ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new SocketTimeoutException("uTrack state did not arrive");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the uTrack", e);
        }
        if (!connected) throw new IOException("uTrack connection lost");
    }

    public boolean isConnected() { return connected; }

    public boolean isConnecting() { return connecting && !closed; }

    public DeviceRecord getDevice() { return device; }

    /** Stops this session without reporting it as lost. */
    public void cancel() {
        // closed is set under the lock first, so readLoop sees the session as deliberately stopped
        // and does not report it as lost.
        synchronized (lock) {
            closed = true;
            connected = false;
        }
        Socket current = socket;
        if (current != null) {
            try {
                // Closing the socket unblocks the reader thread's read, which ends readLoop.
                current.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
        ready.countDown();
        // Each waiting request() receives this failure as an ExecutionException and reports it as
        // a lost connection.
        pending.values().forEach(reply -> reply.completeExceptionally(new IOException("Connection closed")));
    }

    @Override
    public void close() {
        cancel();
        // After shutdownNow a running listing is interrupted, and later submits are rejected and
        // ignored in submit().
        pages.shutdownNow();
    }

    public void setConnectionLostHandler(Runnable handler) { connectionLostHandler = Objects.requireNonNull(handler); }

    public void setPlaybackMetadataFailureHandler(Runnable handler) {
        playbackMetadataFailureHandler = Objects.requireNonNull(handler);
    }

    private void readLoop(InputStream in) {
        try {
            byte[] frame;
            // readFrame returns null at end of stream or on a truncated frame, and either ends the
            // loop.
            while ((frame = readFrame(in)) != null) {
                try {
                    handle(frame);
                } catch (RuntimeException e) {
                    LOG.warn("uTrack frame could not be applied", e);
                }
            }
        } catch (IOException e) {
            // Read errors are expected after cancel() closes the socket, so they are only logged
            // while the session is open.
            if (!closed) LOG.debug("uTrack read failed", e);
        }
        boolean lost;
        // lost must be decided before close() sets closed.
        synchronized (lock) {
            lost = !closed;
        }
        close();
        if (lost) {
            LOG.info("uTrack connection lost: {} [{}]", device.getName(), device.getIpAddress());
            // The handler runs on the reader thread, after the socket and the listing thread have
            // been shut down.
            connectionLostHandler.run();
        }
    }

    /**
     * Skips bytes until it finds the sync pair 0xef 0x51, then reads the rest of the frame using
     * its length field.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        int previous = -1;
        for (int b = in.read(); b >= 0; previous = b, b = in.read()) {
            if (previous != 0xef || b != 0x51) continue;
            byte[] header = in.readNBytes(2);
            if (header.length < 2) return null;
            // The length is 12 bits (the first byte plus the low nibble of the second) plus 8:
            // header bytes 0x68 0x00 give 104 + 8 = 112, the registration reply length.
            int length = ((header[0] & 0xff) | ((header[1] & 0x0f) << 8)) + 8;
            byte[] frame = new byte[length];
            frame[0] = (byte) 0xef;
            frame[1] = 0x51;
            frame[2] = header[0];
            frame[3] = header[1];
            // A short read means the stream ended mid-frame, and is reported as null like a normal
            // end of stream.
            return in.readNBytes(frame, 4, length - 4) < length - 4 ? null : frame;
        }
        return null;
    }

    private void handle(byte[] frame) {
        Map<Integer, String> values = new HashMap<>();
        int meterRecords = 0;
        // Tries every offset after the header, and stops where a minimal 22-byte record could no
        // longer end 4 bytes before the frame's end.
        for (int at = CopperLanHandshake.HEADER_LENGTH; at + 22 <= frame.length - 4; at++) {
            // Records start with the marker c8 37 00 10, the same bytes record() writes.
            if ((frame[at] & 0xff) != 0xc8 || frame[at + 1] != 0x37 || frame[at + 2] != 0 || frame[at + 3] != 0x10) continue;
            int length = u16(frame, at + 4);
            // A record that is too short or would overrun the frame is ignored, and scanning
            // resumes at the next byte.
            if (length < 22 || at + length > frame.length - 4) continue;
            int property = u16(frame, at + 14);
            // Meter records have 0xc1 at offset 8, property high byte 0xe0 and at least 36 bytes;
            // the level is at offset 34, and slots beyond the array are dropped.
            if ((frame[at + 8] & 0xff) == 0xc1 && (property >>> 8) == 0xe0 && length >= 36) {
                if ((property & 0xff) < meterValues.length) {
                    meterValues[property & 0xff] = u16(frame, at + 34);
                    meterRevisions[property & 0xff]++;
                    meterRecords++;
                }
            } else {
                // Any other record is decoded to text; if a property repeats within one frame, the
                // later value wins.
                DeviceSettingsFrameDecoder.decodeDeviceSettingValue(frame, at, length)
                        .ifPresent(value -> values.put(property, value));
            }
            // Jumps to the end of the record; the loop's at++ supplies the final byte.
            at += length - 1;
        }
        // The settings decoder reads the whole frame against the current settings; the name from a
        // DEVICE_NAME record then overrides its result.
        DeviceSettings decoded = DeviceSettingsFrameDecoder.apply(frame, settings, device.getName());
        if (values.containsKey(DEVICE_NAME)) decoded = renamed(decoded, values.get(DEVICE_NAME));
        if (!decoded.equals(settings)) {
            settings = decoded;
            fire(deviceSettingsListeners, DeviceSettingsListener::settingsUpdated, decoded);
        }
        // Every frame is offered to the clock-source catalog, and a list request follows for as
        // long as the list is not yet available.
        clockSources.accept(frame);
        requestClockSources();
        // Loop info is updated silently; no listener is fired for it.
        loopInfo = LoopFrameDecoder.decode(frame, loopInfo);
        MixerInfo mixer = MixerCodec.apply(frame, mixerInfo);
        if (!mixer.equals(mixerInfo)) {
            mixerInfo = mixer;
            fire(mixerListeners, MixerListener::mixerUpdated, mixer);
        }
        if (meterRecords > 0) {
            MeterSnapshot snapshot = new MeterSnapshot(meterValues, meterRevisions, meterRecords);
            meterSnapshot = snapshot;
            fire(meterListeners, MeterListener::meterUpdated, snapshot);
        }
        applyState(values);
        // Only properties in the 0xb0xx range release the latch; 0xb1xx and 0xb2xx values do not
        // count.
        if (values.keySet().stream().anyMatch(property -> property >>> 8 == 0xb0)) ready.countDown();
        // The request id sits little-endian at offset 38; since nextRequestId never yields 0,
        // frames carrying id 0 complete nothing.
        CompletableFuture<byte[]> waiting = pending.remove(u16(frame, 38));
        if (waiting != null) waiting.complete(frame);
    }

    private void applyState(Map<Integer, String> values) {
        // Either sync property alone updates the status; the missing half keeps its previous
        // value.
        if (values.containsKey(SYNC_ROLE) || values.containsKey(SYNC_PRESENCE)) {
            syncStatus = new SyncStatus(named(SyncStatus.Role.class, values.get(SYNC_ROLE), syncStatus.role()),
                    values.getOrDefault(SYNC_PRESENCE, syncStatus.rawStatus()));
        }
        noSongsAvailable = flag(values.get(NO_SONGS), noSongsAvailable);
        // Absent values and unknown enum names keep the current value, so listeners fire only on a
        // real change.
        UsbDriveStatus drive = named(UsbDriveStatus.class, values.get(USB_DRIVE), usbDriveStatus);
        if (drive != usbDriveStatus) {
            usbDriveStatus = drive;
            fire(usbDriveStatusListeners, UsbDriveStatusListener::usbDriveStatusChanged, drive);
        }
        UsbDriveFormatStatus format = named(UsbDriveFormatStatus.class, values.get(USB_FORMAT), usbDriveFormatStatus);
        if (format != usbDriveFormatStatus) {
            usbDriveFormatStatus = format;
            fire(usbDriveFormatListeners, UsbDriveFormatListener::usbDriveFormatStatusChanged, format);
        }
        TransportState transport = named(TransportState.class, values.get(TRANSPORT), transportState);
        if (transport != transportState) {
            transportState = transport;
            fire(transportListeners, TransportListener::transportStateChanged, transport);
        }
        // Any property strictly between TRANSPORT and 0xf00e rebuilds playback info, and every
        // field not present in this frame keeps its previous value.
        if (values.keySet().stream().anyMatch(property -> property > TRANSPORT && property < 0xf00e)) {
            PlaybackInfo p = playbackInfo;
            PlaybackInfo updated = new PlaybackInfo(values.getOrDefault(0xf001, p.title()),
                    values.getOrDefault(0xf002, p.nextTitle()), number(values.get(0xf003), p.durationSeconds()),
                    number(values.get(0xf004), p.elapsedSeconds()), number(values.get(0xf005), p.remainingSeconds()),
                    values.getOrDefault(0xf006, p.sampleRate()), values.getOrDefault(0xf007, p.bitDepth()),
                    values.getOrDefault(0xf00a, p.channels()), markers(values.get(0xf00b), p.markers()),
                    flag(values.get(0xf00c), p.preloading()), channels(values.get(0xf00d), p.activeChannels()));
            if (!updated.equals(p)) {
                playbackInfo = updated;
                fire(playbackListeners, PlaybackListener::playbackUpdated, updated);
            }
        }
        if (values.containsKey(RECORDING) || values.containsKey(0xf011) || values.containsKey(0xf012)) {
            RecordingInfo r = recordingInfo;
            RecordingInfo updated = new RecordingInfo(flag(values.get(RECORDING), r.recording()),
                    values.getOrDefault(0xf011, r.title()), number(values.get(0xf012), r.elapsedSeconds()));
            if (!updated.equals(r)) {
                recordingInfo = updated;
                fire(recordingListeners, RecordingListener::recordingUpdated, updated);
            }
        }
        // Stored without firing; loadDirectory picks it up with the next listing.
        if (values.containsKey(BROWSER_PATH)) browserPath = values.get(BROWSER_PATH);
        // The playlist reloads only when the path text changes, and the load runs on the listing
        // thread because it waits for replies this reader thread delivers.
        if (values.containsKey(PLAYLIST_PATH) && !values.get(PLAYLIST_PATH).equals(playlistPath)) {
            playlistPath = values.get(PLAYLIST_PATH);
            submit(this::loadPlaylist);
        }
        // Runs after the drive status and no-songs flag of the same frame are applied: if the
        // first transport frame has no title while a drive is present and songs exist, the failure
        // handler runs.
        if (values.containsKey(TRANSPORT) && !transportSeen) {
            transportSeen = true;
            if (!values.containsKey(0xf001) && usbDriveStatus == UsbDriveStatus.PRESENT && !noSongsAvailable) {
                LOG.info("uTrack session has no metadata for the current song");
                playbackMetadataFailureHandler.run();
            }
        }
    }

    private void requestClockSources() {
        // Once the catalog holds a list, no more requests are sent.
        if (clockSources.snapshot().available()) return;
        byte[] payload;
        int requestId;
        // The id is allocated under the same lock as in request(), so clock-source ids never
        // collide with pending request ids.
        synchronized (lock) {
            requestId = nextRequestId();
            payload = clockSources.request(requestId, System.nanoTime());
        }
        // A null payload means the catalog has nothing to send at this time.
        if (payload == null) return;
        try {
            // The id is not registered in pending; the reply reaches the catalog through
            // clockSources.accept in handle().
            send(CopperLanHandshake.frame("4023", requestId, 0, payload));
        } catch (IOException e) {
            LOG.debug("Clock source list request failed", e);
        }
    }

    private int nextRequestId() {
        // Cycles through 1 to 0xfffe: after 0xfffe comes 0xfffe % 0xfffe + 1 = 1, so 0 and 0xffff
        // are never used; the caller must hold lock.
        nextRequestId = nextRequestId % 0xfffe + 1;
        return nextRequestId;
    }

    private void send(byte[] frame) throws IOException {
        // Reads the stream reference once, so a concurrent change cannot slip in between the null
        // check and the write.
        OutputStream stream = out;
        if (stream == null) throw new IOException("uTrack not connected");
        synchronized (sendLock) {
            stream.write(frame);
            stream.flush();
        }
    }

    /** Sends a request and returns the device's reply, or the device's error text as an IOException. */
    private byte[] request(String type, int records, byte[] body) throws IOException {
        if (!connected) throw new IOException("uTrack not connected");
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        int requestId;
        // The id is registered before sending, so even an immediate reply finds its future.
        synchronized (lock) {
            requestId = nextRequestId();
            pending.put(requestId, reply);
        }
        try {
            send(CopperLanHandshake.frame(type, requestId, records, body));
            byte[] frame = reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A reply that decodes as a device error becomes an IOException carrying the device's
            // text.
            Optional<String> error = DeviceErrorFrameDecoder.decode(frame);
            if (error.isPresent()) throw new IOException("uTrack refused the request: " + error.get());
            return frame;
        } catch (TimeoutException e) {
            throw new SocketTimeoutException("uTrack did not answer");
        } catch (ExecutionException e) {
            throw new IOException("uTrack connection lost", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the uTrack", e);
        } finally {
            // The id is removed in every case, so timed-out requests do not pile up and a late
            // reply finds no entry.
            pending.remove(requestId);
        }
    }

    private void set(int property, int selection, String text) throws IOException {
        // Properties with top nibble 0xb are refused while the settings report a firmware error
        // text; commands and mixer properties are not affected by this check.
        String firmwareError = property >>> 12 == 0xb ? settings.settingsSnapshotFirmwareError() : null;
        if (firmwareError != null) throw new IOException(firmwareError);
        // Sent as a "4037" frame holding one record.
        request("4037", 1, record(property, selection, text));
    }

    /**
     * Commands are text values of the COMMAND property, sent with selection 0xffff.
     */
    private void command(String text) throws IOException {
        set(COMMAND, 0xffff, text);
    }

    /** A property record with a selection id and its text ({@code C2}, length prefix width 2). */
    private static byte[] record(int property, int selection, String text) {
        // Layout: marker at 0 to 3, total length at 4, 0xc2 at 8, property at 14, selection at 20,
        // text length at 22 and UTF-8 text from 24. For example, "play" gives a 28-byte record.
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[24 + value.length];
        record[0] = (byte) 0xc8;
        record[1] = 0x37;
        record[3] = 0x10;
        word(record, 4, record.length);
        record[8] = (byte) 0xc2;
        record[10] = 4;
        record[12] = 2;
        word(record, 14, property);
        word(record, 20, selection);
        word(record, 22, value.length);
        System.arraycopy(value, 0, record, 24, value.length);
        return record;
    }

    // Transport

    public TransportState getTransportState() { return transportState; }

    public RecordingInfo getRecordingInfo() { return recordingInfo; }

    public PlaybackInfo getPlaybackInfo() { return playbackInfo; }

    public LoopInfo getLoopInfo() { return loopInfo; }

    public SyncStatus getSyncStatus() { return syncStatus; }

    public boolean isNoSongsAvailable() { return noSongsAvailable; }

    public void record() throws IOException { command("record"); }

    public void play() throws IOException { command("play"); }

    /**
     * Sent as decimal text, for example "playfrom 75".
     */
    public void playFrom(int elapsedSeconds) throws IOException {
        if (elapsedSeconds < 0) throw new IllegalArgumentException("position must not be negative");
        command("playfrom " + elapsedSeconds);
    }

    public void pause() throws IOException { command("pause"); }

    public void resume() throws IOException { command("resume"); }

    public void stop() throws IOException { command("stop"); }

    public void previousTrack() throws IOException { command("previous"); }

    public void nextTrack() throws IOException { command("next"); }

    public void selectPlaylistSong(int songIndex) throws IOException {
        if (songIndex < 0) throw new IllegalArgumentException("song index must not be negative");
        command("select " + songIndex);
    }

    /**
     * Needs start >= 0 and end > start: 10 and 20 are sent as "loop 10 20".
     */
    public void enableLoop(int start, int end) throws IOException {
        if (start < 0 || end <= start) throw new IllegalArgumentException("loop must end after it starts");
        command("loop " + start + " " + end);
    }

    public void disableLoop() throws IOException { command("loopoff"); }

    // Settings

    public DeviceSettings getDeviceSettings() { return settings; }

    public ClockSourceChoices getClockSourceChoices() { return clockSources.snapshot(); }

    public UsbDriveStatus getUsbDriveStatus() { return usbDriveStatus; }

    public UsbDriveFormatStatus getUsbDriveFormatStatus() { return usbDriveFormatStatus; }

    /**
     * Each settings setter sends both a numeric selection and a text form, both produced by the
     * codec.
     */
    public void setClockSource(ClockSource value) throws IOException {
        set(0xb000, DeviceSettingsCodec.encodeClockSourceValue(value), DeviceSettingsCodec.encodeClockSource(value));
    }

    public void setClockSourceId(int id) throws IOException {
        // If the device's list is known, the id must be one of its entries; if not, any id is sent
        // with an empty label.
        ClockSourceChoices choices = clockSources.snapshot();
        Optional<ClockSourceChoices.Choice> choice = choices.choices().stream().filter(c -> c.id() == id).findFirst();
        if (choices.available() && choice.isEmpty()) {
            throw new IllegalArgumentException("clock source " + id + " is not offered by the uTrack");
        }
        set(0xb000, id, choice.map(ClockSourceChoices.Choice::label).orElse(""));
    }

    public void setFootSwitch(FootSwitchAction value) throws IOException {
        set(0xb001, DeviceSettingsCodec.encodeFootSwitchValue(value), DeviceSettingsCodec.encodeFootSwitch(value));
    }

    /**
     * Free-text settings use selection 0xffff and carry only their text.
     */
    public void setDeviceDateTime(LocalDateTime value) throws IOException {
        set(0xb002, 0xffff, DeviceSettingsCodec.encodeDeviceDateTime(value));
    }

    public void setDhcpEnabled(boolean enabled) throws IOException {
        set(0xb003, 0xffff, DeviceSettingsCodec.encodeOnOff(enabled));
    }

    public void setStaticIpAddress(String value) throws IOException {
        set(0xb004, 0xffff, DeviceSettingsCodec.encodeIpv4Address(value));
    }

    public void setSubnetMask(String value) throws IOException {
        set(0xb005, 0xffff, DeviceSettingsCodec.encodeSubnetMask(value));
    }

    /**
     * Blank names are rejected before sending, and the name is trimmed.
     */
    public void setDeviceName(String value) throws IOException {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("device name is required");
        set(DEVICE_NAME, 0xffff, value.trim());
    }

    public void setRecordingSampleRateHz(int value) throws IOException {
        set(0xb102, DeviceSettingsCodec.encodeSampleRateValue(value), DeviceSettingsCodec.encodeSampleRateHz(value));
    }

    public void setRecordingBitDepth(int value) throws IOException {
        set(0xb103, DeviceSettingsCodec.encodeBitDepthValue(value), DeviceSettingsCodec.encodeBitDepth(value));
    }

    public void setRecordingTrackCount(int value) throws IOException {
        set(0xb104, DeviceSettingsCodec.encodeTrackCountValue(value), DeviceSettingsCodec.encodeTrackCount(value));
    }

    public void setPreRecordingEnabled(boolean enabled) throws IOException {
        set(0xb105, 0xffff, DeviceSettingsCodec.encodeOnOff(enabled));
    }

    public void setAutoPlayEnabled(boolean enabled) throws IOException {
        set(0xb200, 0xffff, DeviceSettingsCodec.encodeOnOff(enabled));
    }

    public void setOutputAttenuationDb(int value) throws IOException {
        set(0xb201, DeviceSettingsCodec.encodeOutputAttenuationValue(value),
                DeviceSettingsCodec.encodeOutputAttenuationDb(value));
    }

    public void setMidiOffsetMillis(int value) throws IOException {
        set(0xb202, DeviceSettingsCodec.encodeMidiOffsetValue(value), DeviceSettingsCodec.encodeMidiOffsetMillis(value));
    }

    public void setPlaybackMode(PlaybackMode value) throws IOException {
        set(0xb203, DeviceSettingsCodec.encodePlaybackModeValue(value), DeviceSettingsCodec.encodePlaybackMode(value));
    }

    /** At 88.2 and 96 kHz the uTrack plays 12 channels. */
    public void setStereoOutputs88_96kHz(StereoOutputPair value) throws IOException {
        set(0xb204, DeviceSettingsCodec.encodeStereoOutputPairValue(value, 12),
                DeviceSettingsCodec.encodeStereoOutputPair(value));
    }

    /**
     * This uses the codec overload that takes no channel count, unlike the 88.2/96 kHz setter.
     */
    public void setStereoOutputs44_48kHz(StereoOutputPair value) throws IOException {
        set(0xb205, DeviceSettingsCodec.encodeStereoOutputPairValue(value),
                DeviceSettingsCodec.encodeStereoOutputPair(value));
    }

    public void setMultitrackOutputsPostFader(boolean enabled) throws IOException {
        set(0xb207, 0xffff, DeviceSettingsCodec.encodeOnOff(enabled));
    }

    public void saveSettings() throws IOException { command("save"); }

    public void loadSettings() throws IOException { command("load"); }

    public void formatUsbDrive() throws IOException { command("format"); }

    /**
     * Copies every field except the name, in the record's constructor order; a field added to
     * DeviceSettings must be added here too.
     */
    private static DeviceSettings renamed(DeviceSettings s, String name) {
        return new DeviceSettings(name, s.firmwareVersion(), s.clockSource(), s.footSwitch(), s.deviceDateTime(),
                s.dhcpEnabled(), s.staticIpAddress(), s.subnetMask(), s.recordingSampleRateHz(),
                s.recordingBitDepth(), s.recordingTrackCount(), s.preRecordingEnabled(), s.autoPlayEnabled(),
                s.outputAttenuationDb(), s.midiOffsetMillis(), s.playbackMode(), s.stereoOutputs44_48kHz(),
                s.stereoOutputs88_96kHz(), s.multitrackOutputsPostFader());
    }

    // Mixer and meters

    public MixerInfo getMixerInfo() { return mixerInfo; }

    public MeterSnapshot getMeterSnapshot() { return meterSnapshot; }

    public void requestMixerSnapshot() throws IOException { command("mixer"); }

    public void saveMixerToSong() throws IOException { command("mixersave"); }

    /**
     * Toggles work from the last pushed mixer state, and fail with an IOException until a mixer
     * frame has arrived.
     */
    public void toggleChannelMute(int channel) throws IOException { setChannelMute(channel, !channel(channel).muted()); }

    public void toggleChannelSolo(int channel) throws IOException { setChannelSolo(channel, !channel(channel).solo()); }

    /**
     * Mixer kinds: mute 0, solo 1, pan 2, fader 3, each with a value sent as decimal text.
     */
    public void setChannelMute(int channel, boolean muted) throws IOException { setMixer(0, channel, muted ? 1 : 0); }

    public void setChannelSolo(int channel, boolean solo) throws IOException { setMixer(1, channel, solo ? 1 : 0); }

    /** Pan from -1 (left) to 1 (right). */
    public void setChannelPan(int channel, double pan) throws IOException {
        // The negated range test also rejects NaN.
        if (!(pan >= -1 && pan <= 1)) throw new IllegalArgumentException("pan must be between -1 and 1");
        // Maps -1..1 linearly onto 0..127: -1 gives 0, 1 gives 127, and 0 gives round(63.5) = 64.
        setChannelPanRaw(channel, (int) Math.round((pan + 1) * PAN_RAW_MAX / 2));
    }

    public void setChannelPanRaw(int channel, int raw) throws IOException {
        if (raw < 0 || raw > PAN_RAW_MAX) throw new IllegalArgumentException("pan raw must be 0.." + PAN_RAW_MAX);
        setMixer(2, channel, raw);
    }

    /** Fader level from -90 dB to +10 dB. */
    public void setChannelFaderDb(int channel, double db) throws IOException {
        // NaN fails this check too.
        if (!(db >= FADER_MIN_DB && db <= FADER_MAX_DB)) {
            throw new IllegalArgumentException("fader must be between " + FADER_MIN_DB + " and " + FADER_MAX_DB + " dB");
        }
        // Linear in dB: -90 gives 0, +10 gives 1023, and 0 dB gives round(0.9 × 1023) = 921.
        setChannelFaderRaw(channel, (int) Math.round((db - FADER_MIN_DB) / (FADER_MAX_DB - FADER_MIN_DB) * FADER_RAW_MAX));
    }

    public void setChannelFaderRaw(int channel, int raw) throws IOException {
        if (raw < 0 || raw > FADER_RAW_MAX) throw new IllegalArgumentException("fader raw must be 0.." + FADER_RAW_MAX);
        setMixer(3, channel, raw);
    }

    private void setMixer(int kind, int channel, int value) throws IOException {
        // The channel range is checked before the property id is built from it.
        checkChannel(channel);
        set(MIXER | kind << 8 | channel, 0xffff, Integer.toString(value));
    }

    private MixerInfo.Channel channel(int channel) throws IOException {
        checkChannel(channel);
        List<MixerInfo.Channel> channels = mixerInfo.channels();
        // Before the first mixer frame the list can be shorter than the channel count.
        if (channel >= channels.size()) throw new IOException("uTrack mixer state not known yet");
        return channels.get(channel);
    }

    private static void checkChannel(int channel) {
        if (channel < 0 || channel >= MixerFrameDecoder.CHANNELS) {
            throw new IllegalArgumentException("channel must be 0.." + (MixerFrameDecoder.CHANNELS - 1));
        }
    }

    // Browser and playlists

    public BrowserDirectory getBrowserDirectory() { return browserDirectory; }

    public PlaylistInfo getPlaylistInfo() { return playlistInfo; }

    public void browseRoot() throws IOException { browse("root"); }

    public void browseUp() throws IOException { browse("up"); }

    /**
     * The item index comes from the listing key the device reported.
     */
    public void browseInto(BrowserItem item) throws IOException { browse("into " + item.index()); }

    public void refreshBrowser() throws IOException { browse("refresh"); }

    public void openSong(BrowserItem item) throws IOException { command("song " + item.index()); }

    public void openMultitrack(BrowserItem item) throws IOException { command("multitrack " + item.index()); }

    public void openPlaylist(BrowserItem item) throws IOException { command("playlist " + item.index()); }

    public void exitPlaylist() throws IOException { command("exitplaylist"); }

    private void browse(String verb) throws IOException {
        // The directory reloads only after the command succeeds, and the reload runs on the
        // listing thread.
        command(verb);
        submit(this::loadDirectory);
    }

    private void submit(Runnable task) {
        try {
            // After close() the executor rejects new tasks, and the rejection is ignored here.
            pages.submit(task);
        } catch (RejectedExecutionException ignored) {
            // Closed.
        }
    }

    private void loadDirectory() {
        // The path is captured before the listing is fetched, so the directory is labelled with
        // the path known at that moment.
        String path = browserPath;
        List<BrowserItem> items = new ArrayList<>();
        Map<Integer, String> listing = listing(1);
        // A dropped page keeps the previous directory unchanged.
        if (listing == null) return;
        for (Map.Entry<Integer, String> entry : listing.entrySet()) {
            String value = entry.getValue();
            // The first character selects the type and the first two characters are dropped from
            // the name; entries of any other type are skipped.
            BrowserItem.Type type = switch (value.isEmpty() ? ' ' : value.charAt(0)) {
                case 'D' -> BrowserItem.Type.FOLDER;
                case 'S' -> BrowserItem.Type.SONG;
                case 'M' -> BrowserItem.Type.MULTITRACK;
                case 'P' -> BrowserItem.Type.PLAYLIST;
                default -> null;
            };
            if (type == null) continue;
            items.add(new BrowserItem(entry.getKey(), value.substring(2), type));
        }
        // An empty listing with no known path does not replace the current state.
        if (items.isEmpty() && path == null) return;
        BrowserDirectory directory = new BrowserDirectory(path, items);
        browserDirectory = directory;
        fire(browserListeners, BrowserListener::browserUpdated, directory);
    }

    private void loadPlaylist() {
        String path = playlistPath;
        PlaylistInfo loaded;
        // A null or empty path publishes an empty NOT_LOADED playlist without contacting the
        // device.
        if (path == null || path.isEmpty()) {
            loaded = new PlaylistInfo(null, null, List.of(), PlaylistStatus.NOT_LOADED);
        } else {
            List<PlaylistSong> songs = new ArrayList<>();
            Map<Integer, String> listing = listing(2);
            if (listing == null) return;
            try {
                for (Map.Entry<Integer, String> entry : listing.entrySet()) {
                    // Splits on '|' and keeps empty fields; for example, "Intro|x|0|215" yields
                    // the start action for protocol value 0 and a length of 215 seconds.
                    String[] fields = entry.getValue().split("\\|", -1);
                    songs.add(new PlaylistSong(entry.getKey(), fields[0], fields[1],
                            PlaylistStartAction.fromProtocolValue(Integer.parseInt(fields[2])),
                            Duration.ofSeconds(Integer.parseInt(fields[3]))));
                }
            } catch (RuntimeException e) {
                LOG.warn("uTrack playlist entries could not be read", e);
                return;
            }
            // The name is the last path segment without a case-insensitive ".play" suffix, so
            // "/Shows/Set1.PLAY" gives "Set1".
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("(?i)\\.play$", "");
            loaded = new PlaylistInfo(path, name, songs, PlaylistStatus.LOADED);
        }
        playlistInfo = loaded;
        fire(playlistListeners, PlaylistListener::playlistUpdated, loaded);
    }

    /** Reads a paged listing (1 directory, 2 loaded playlist) page by page; null when a page is dropped. */
    private Map<Integer, String> listing(int kind) {
        Map<Integer, String> entries = new LinkedHashMap<>();
        try {
            // Each page is a full request, and the offset advances by the number of entries
            // received.
            for (int offset = 0; ; ) {
                // The body carries the offset at bytes 2 to 3 and the listing kind at bytes 8 to
                // 9.
                byte[] body = new byte[12];
                body[0] = 0x40;
                body[1] = 0x0a;
                word(body, 2, offset);
                word(body, 8, kind);
                PlaylistPageDecoder.Page page = PlaylistPageDecoder.decode(request("4023", 0, body), offset);
                // An empty page marks the end of the listing.
                if (page.values().isEmpty()) return entries;
                // Entries are keyed by the device's index, so a repeated index overwrites the
                // earlier one, while insertion order is kept.
                for (int i = 0; i < page.values().size(); i++) entries.put(page.indices().get(i), page.values().get(i));
                offset += page.values().size();
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("uTrack listing page dropped: {}", e.getMessage());
            return null;
        }
    }

    // Listeners

    public void addTransportListener(TransportListener listener) { transportListeners.add(listener); }

    public void removeTransportListener(TransportListener listener) { transportListeners.remove(listener); }

    public void addRecordingListener(RecordingListener listener) { recordingListeners.add(listener); }

    public void removeRecordingListener(RecordingListener listener) { recordingListeners.remove(listener); }

    public void addPlaybackListener(PlaybackListener listener) { playbackListeners.add(listener); }

    public void removePlaybackListener(PlaybackListener listener) { playbackListeners.remove(listener); }

    public void addDeviceSettingsListener(DeviceSettingsListener listener) { deviceSettingsListeners.add(listener); }

    public void removeDeviceSettingsListener(DeviceSettingsListener listener) { deviceSettingsListeners.remove(listener); }

    public void addUsbDriveFormatListener(UsbDriveFormatListener listener) { usbDriveFormatListeners.add(listener); }

    public void removeUsbDriveFormatListener(UsbDriveFormatListener listener) { usbDriveFormatListeners.remove(listener); }

    public void addUsbDriveStatusListener(UsbDriveStatusListener listener) { usbDriveStatusListeners.add(listener); }

    public void removeUsbDriveStatusListener(UsbDriveStatusListener listener) { usbDriveStatusListeners.remove(listener); }

    public void addBrowserListener(BrowserListener listener) { browserListeners.add(listener); }

    public void removeBrowserListener(BrowserListener listener) { browserListeners.remove(listener); }

    public void addPlaylistListener(PlaylistListener listener) { playlistListeners.add(listener); }

    public void removePlaylistListener(PlaylistListener listener) { playlistListeners.remove(listener); }

    public void addMeterListener(MeterListener listener) { meterListeners.add(listener); }

    public void removeMeterListener(MeterListener listener) { meterListeners.remove(listener); }

    public void addMixerListener(MixerListener listener) { mixerListeners.add(listener); }

    public void removeMixerListener(MixerListener listener) { mixerListeners.remove(listener); }

    /**
     * Runs every listener on the calling thread, either the reader or the listing thread, so a
     * slow listener delays frame processing; a failing listener is logged and the rest still run.
     */
    private static <L, V> void fire(List<L> listeners, BiConsumer<L, V> call, V value) {
        for (L listener : listeners) {
            try {
                call.accept(listener, value);
            } catch (RuntimeException e) {
                CallbackFailureLogger.log(LOG, "uTrack listener failed", e);
            }
        }
    }

    // Values

    private static <E extends Enum<E>> E named(Class<E> type, String value, E current) {
        if (value == null) return current;
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return current;
        }
    }

    /**
     * Only "1" means true; any other present text means false.
     */
    private static boolean flag(String value, boolean current) {
        return value == null ? current : value.equals("1");
    }

    /**
     * Unparsable text gives PlaybackInfo.UNKNOWN_SECONDS rather than the current value.
     */
    private static int number(String value, int current) {
        if (value == null) return current;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return PlaybackInfo.UNKNOWN_SECONDS;
        }
    }

    /**
     * Parses comma-separated "index:seconds" pairs: "1:30,2:95" gives two markers. Pieces without
     * exactly one colon are skipped, so an empty string gives an empty list.
     */
    private static List<PlaybackMarker> markers(String value, List<PlaybackMarker> current) {
        if (value == null) return current;
        List<PlaybackMarker> markers = new ArrayList<>();
        for (String marker : value.split(",")) {
            String[] parts = marker.split(":");
            if (parts.length == 2) {
                markers.add(new PlaybackMarker(Integer.parseInt(parts[0]), Duration.ofSeconds(Integer.parseInt(parts[1]))));
            }
        }
        return markers;
    }

    /**
     * An empty string gives an empty list; "1,3" gives [1, 3].
     */
    private static List<Integer> channels(String value, List<Integer> current) {
        if (value == null) return current;
        return value.isEmpty() ? List.of() : Arrays.stream(value.split(",")).map(Integer::valueOf).toList();
    }

    /**
     * Reads little-endian: the bytes 0x34 0x12 give 0x1234.
     */
    private static int u16(byte[] data, int at) {
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
    }

    /**
     * Writes the low byte, then the high byte; any bits above 16 are dropped.
     */
    private static void word(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >>> 8);
    }
}

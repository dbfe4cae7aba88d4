/*
 * Finds uTrack devices on the local network, keeps one remote-control connection to a chosen
 * device, and passes commands and status through to that connection. A single scheduled discovery
 * thread re-reads the network interfaces and expires stale registry entries. It then either probes
 * every interface over UDP or keeps one interface with a running CopperLan capture. A resume
 * monitor restarts everything after a long clock gap, and discovery does the same after a network
 * change. Every connect goes through replaceConnectionIntent, which bumps a generation number so
 * older connect and recovery threads cancel themselves at their next check. Listeners registered
 * here are kept in lists and copied onto each new session, and the control guard and auto-connect
 * must be configured before start.
 */
package com.js.uremote.device;

import com.js.uremote.URemoteConnection;
import com.js.uremote.browser.BrowserDirectory;
import com.js.uremote.browser.BrowserItem;
import com.js.uremote.browser.BrowserListener;
import com.js.uremote.copperlan.CopperLanSniffer;
import com.js.uremote.logging.CallbackFailureLogger;
import com.js.uremote.meter.MeterListener;
import com.js.uremote.meter.MeterSnapshot;
import com.js.uremote.mixer.MixerInfo;
import com.js.uremote.mixer.MixerListener;
import com.js.uremote.network.LocalNetworkIdentity;
import com.js.uremote.network.NetworkInterfaces;
import com.js.uremote.network.SpotUdp0Discovery;
import com.js.uremote.network.VnmDiscovery;
import com.js.uremote.platform.NetworkInterfaceProvider;
import com.js.uremote.platform.PacketCapture;
import com.js.uremote.platform.PlatformNetwork;
import com.js.uremote.playback.LoopInfo;
import com.js.uremote.playback.PlaybackInfo;
import com.js.uremote.playback.PlaybackListener;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistListener;
import com.js.uremote.recording.RecordingInfo;
import com.js.uremote.recording.RecordingListener;
import com.js.uremote.transport.TransportListener;
import com.js.uremote.transport.TransportState;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceManager implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceManager.class);

    /**
     * Passed by the default vnm action to VnmDiscovery.discover as its timeout, in milliseconds.
     */
    private static final int VNM_DISCOVERY_TIMEOUT_MS = 3000;
    /**
     * Pause before the first probe when a capture was just started on the candidate interface.
     */
    private static final long SNIFFER_START_DELAY_MS = 500L;
    /**
     * Pause after both probes, before captured MAC-only records are paired with IP-only records.
     */
    private static final long CORRELATION_DELAY_MS = 1500L;
    /**
     * Default period between discovery maintenance runs; also the first retry delay handed to the
     * name-discovery queue.
     */
    private static final long RETRY_DELAY_MS = 2500L;
    /**
     * A connect that fails with the REGISTER_APP message is tried this many times in total, with
     * growing sleeps between tries.
     */
    private static final int CONNECT_ATTEMPTS_AFTER_APP_REJECTION = 3;
    /**
     * Cap on metadataSessionAttempts, which each new intent resets to 1; with the post-increment
     * check, the values 1 to 5 pass and 6 stops, giving five forced sessions.
     */
    private static final int MAX_METADATA_SESSION_ATTEMPTS = 6;

    /**
     * Sleep between rounds of the connection-recovery loop, whether the target was missing from
     * the registry or the reconnect failed.
     */
    private static final long CONNECTION_RECOVERY_RETRY_MILLIS = 2500L;

    /**
     * Interface name from the constructor, trimmed, or null when blank; when set, discovery uses
     * only the interface the provider resolves for it.
     */
    private final String interfaceNameOverride;
    private final DeviceRegistry registry;
    /**
     * Passed with the detected type to DeviceProfile.of on every profile request; may be changed
     * at any time and is read without locking.
     */
    private volatile DeviceType capabilityOverride;
    /**
     * Applied to the session's raw sync status in getSyncStatus; never null because the setter
     * rejects null.
     */
    private volatile SyncSimulation syncSimulation = SyncSimulation.AUTO;
    private final NetworkInterfaceProvider interfaceProvider;
    private final PacketCapture packetCapture;
    public void setSyncSimulation(SyncSimulation value) { syncSimulation = Objects.requireNonNull(value); }
    public SyncSimulation getSyncSimulation() { return syncSimulation; }
    /**
     * Reports sync status through the simulation only when a session exists, is connected and has
     * effective type UTRACK24; every other case, including a session still connecting, yields
     * SyncStatus.unknown().
     */
    public SyncStatus getSyncStatus() {
        URemoteConnection current = remoteConnection;
        return current != null && current.isConnected()
                && getDeviceProfile().effectiveType() == DeviceType.UTRACK24
                ? syncSimulation.apply(current.getSyncStatus()) : SyncStatus.unknown();
    }
    public void requireTransportControl() { getSyncStatus().requireTransportControl(); }
    /**
     * Checks transport permission both before and after requireConnection, because
     * requireConnection can block in awaitReady and the sync status can change meanwhile; a
     * command is sent only if the second check also passes.
     */
    private URemoteConnection requireTransportConnection() throws IOException {
        requireTransportControl(); URemoteConnection current = requireConnection();
        requireTransportControl(); return current;
    }
    public void setCapabilityOverride(DeviceType type) { capabilityOverride = type; }
    /**
     * The detected type comes from a connected session only; without one, the profile is built
     * from UNKNOWN plus any override.
     */
    public DeviceProfile getDeviceProfile() {
        URemoteConnection connection = getRemoteConnection();
        DeviceType detected = connection != null && connection.isConnected()
                ? connection.getDevice().getDeviceType() : DeviceType.UNKNOWN;
        return DeviceProfile.of(detected, capabilityOverride);
    }
    /**
     * Device discovery listeners; they are fed by the registry listener, not by sessions.
     */
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These ten lists outlive any single session: connectInternal attaches every entry to each new
     * URemoteConnection, and the add and remove methods also update the current one.
     */
    private final CopyOnWriteArrayList<TransportListener> transportListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RecordingListener> recordingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PlaybackListener> playbackListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DeviceSettingsListener> deviceSettingsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UsbDriveFormatListener> usbDriveFormatListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UsbDriveStatusListener> usbDriveStatusListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BrowserListener> browserListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MeterListener> meterListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MixerListener> mixerListeners = new CopyOnWriteArrayList<>();
    /**
     * Created in start, closed and cleared in cleanupResources; readers copy it to a local first
     * because it can become null at any moment.
     */
    private volatile NameDiscoveryQueue nameDiscoveryQueue;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Bridges registry events to device listeners; additions and updates also queue name
     * discovery, removals only notify.
     */
    private final DeviceRegistryListener registryListener = new DeviceRegistryListener() {
        @Override
        public void deviceAdded(DeviceRecord device) {
            fireDeviceAdded(device);
            requestNameDiscovery(device);
        }

        @Override
        public void deviceUpdated(DeviceRecord device) {
            fireDeviceUpdated(device);
            requestNameDiscovery(device);
        }

        @Override
        public void deviceRemoved(DeviceRecord device) {
            // Each listener is called in its own try, so one throwing callback does not stop the
            // others from hearing about the removal.
            for (DeviceListener listener : listeners) {
                try {
                    listener.deviceRemoved(device);
                } catch (RuntimeException e) {
                    CallbackFailureLogger.log(LOG, "Device removal callback failed", e);
                }
            }
        }
    };

    /**
     * Last interface list seen by discovery; replaced as a whole on each maintenance run and reset
     * to an empty list on start and cleanup.
     */
    private volatile List<NetworkInterface> candidateInterfaces = List.of();
    private volatile NetworkInterface networkInterface;
    private volatile CopperLanSniffer sniffer;
    /**
     * The single current session, possibly still handshaking; written only under this object's
     * monitor and read lock-free elsewhere, so readers copy it to a local before use.
     */
    private volatile URemoteConnection remoteConnection;
    /**
     * Builds a fresh session for a device; the public constructors use URemoteConnection::new.
     */
    private final Function<DeviceRecord, URemoteConnection> connectionFactory;
    /**
     * Serializes connectInternal, so only one handshake runs at a time, whether it comes from a
     * user connect or from either recovery thread.
     */
    private final Object connectionIoLock = new Object();
    /**
     * Guards connectAttempts; it is held only briefly and never while waiting on an attempt.
     */
    private final Object connectAttemptLock = new Object();
    private volatile Thread recoveryThread;
    /**
     * Device that recovery aims at; each new intent sets it (null on disconnect),
     * startConnectionRecovery sets it too, and getConnectionTarget reports it.
     */
    private volatile DeviceRecord reconnectTarget;
    /**
     * Generation token, bumped by every new intent and every connection loss. A connect or
     * recovery thread captures the value it started with and cancels itself through
     * checkConnectionIntent once the value moves on.
     */
    private volatile long connectionRecoveryEpoch;
    /**
     * Version that callers read and pass back to connect; only replaceConnectionIntent bumps it,
     * so a stale value makes the request throw CancellationException.
     */
    private volatile long connectionIntentVersion;
    private ConnectionPreferences connectionPreferences;
    private AutoConnectService autoConnect;
    /**
     * The default guard permits everything; a replacement must be installed before start.
     */
    private volatile DeviceControlGuard controlGuard = () -> { };

    /**
     * Refused while running, so all threads started by start keep one guard until stop.
     */
    public synchronized void setControlGuard(DeviceControlGuard guard) {
        if (running.get()) throw new IllegalStateException("Configure control access before discovery starts.");
        controlGuard = Objects.requireNonNull(guard);
    }

    public void requireControl() throws IOException { controlGuard.requireControl(); }
    /**
     * Turns the guard's IOException into false; the auto-connect context and the recovery loop
     * condition use it.
     */
    public boolean controlAllowed() { try { requireControl(); return true; } catch (IOException e) { return false; } }
    /**
     * Callable once and only before start; it creates both the preferences store and the
     * auto-connect service, which setAutoConnect, forgetDevice and rememberManualConnection then
     * rely on.
     */
    public synchronized void configureAutoConnect(Path preferencesFile) {
        if (running.get() || autoConnect != null) {
            throw new IllegalStateException("Configure connection preferences before discovery starts.");
        }
        connectionPreferences = new ConnectionPreferences(preferencesFile);
        autoConnect = new AutoConnectService(connectionPreferences, new AutoConnectService.Host() {
            @Override public AutoConnectService.Context context() {
                URemoteConnection current = remoteConnection;
                // Snapshot for the service: whether control is possible, whether a session is live
                // or handshaking, whether a recovery with a still-fresh target is pending, the
                // current intent version, and a copy of the non-expired devices.
                return new AutoConnectService.Context(running.get() && controlAllowed(),
                        current != null && (current.isConnected() || current.isConnecting()),
                        (connectionRecoveryPending || metadataRecoveryPending)
                                && freshRecoveryTarget(reconnectTarget) != null,
                        connectionIntentVersion, List.copyOf(getDevices()));
            }
            @Override public void connect(AutoConnectService.Attempt attempt) throws IOException {
                // Uses the same connect path as a user request but flagged automatic, so
                // replaceConnectionIntent applies its extra eligibility checks.
                DeviceManager.this.connect(attempt.device(), attempt.intent(), true);
            }
        });
    }
    public ConnectionPreferences.Snapshot connectionPreferences() {
        if (connectionPreferences == null) throw new UnsupportedOperationException("Connection preferences are unavailable.");
        return connectionPreferences.snapshot();
    }
    /**
     * Requires configureAutoConnect; the preference is stored first, then enabling resumes the
     * service and disabling resets its window.
     */
    public void setAutoConnect(boolean enabled) throws IOException {
        if (connectionPreferences == null) throw new UnsupportedOperationException("Connection preferences are unavailable.");
        connectionPreferences.setAutoConnect(enabled);
        if (enabled) autoConnect.resume(); else autoConnect.resetWindow();
        LOG.info("Auto-connect to known devices: {}", enabled ? "on" : "off");
    }
    /**
     * Drops the stored device and resets the auto-connect window; the current session is left as
     * it is.
     */
    public void forgetDevice(String id) throws IOException {
        if (connectionPreferences == null) throw new UnsupportedOperationException("Connection preferences are unavailable.");
        connectionPreferences.forget(id);
        autoConnect.resetWindow();
        LOG.info("Forgot known device: {}", id);
    }
    /**
     * Set while a refresh thread exists, so bursts of resume or network-change triggers start only
     * one restart at a time.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean();
    /**
     * Sorted text of each interface's name and IPv4 addresses from the previous maintenance run;
     * null after start, so the first run only records it.
     */
    private volatile String networkSignature;
    /**
     * Time of the last periodic VNM probe on the selected capture interface; touched on the
     * discovery thread and under this monitor in probeInterface.
     */
    private long lastAvailabilityProbeMillis;

    private ScheduledExecutorService resumeMonitor;
    /**
     * Wall-clock time of the resume monitor's previous tick.
     */
    private volatile long lastResumeTick;
    /**
     * One future per IP for the connect in flight, shared by every caller for that IP; a plain
     * HashMap, so every access holds connectAttemptLock.
     */
    private final Map<String, CompletableFuture<Void>> connectAttempts = new HashMap<>();
    /**
     * Counts forced metadata sessions per intent; replaceConnectionIntent resets it to 1 and the
     * metadata recovery thread raises it.
     */
    private int metadataSessionAttempts;
    private volatile boolean metadataRecoveryPending;
    private long metadataRecoveryEpoch;
    private volatile boolean connectionRecoveryPending;
    private volatile ScheduledExecutorService discoveryExecutor;
    /**
     * Incremented by start and by cleanupResources; scheduled tasks capture the value at start and
     * stop doing work once it differs.
     */
    private long discoveryEpoch;
    /**
     * toString of the selected interface's address list at selection time; a later mismatch counts
     * as the interface having changed.
     */
    private String selectedInterfaceAddresses;

    private final DiscoveryActions discoveryActions;
    private final long discoveryRetryMillis;
    private final DiscoverySettings.Mode discoveryMode;

    /**
     * Network steps used by discovery, each with a default that does the real work; the
     * package-private constructors accept another implementation.
     */
    interface DiscoveryActions {
        /**
         * Opens a VNM discovery on the interface, returns the reply count it reports, and closes
         * it even when discover throws.
         */
        default int vnm(NetworkInterface candidate, DeviceRegistry registry) throws IOException {
            try (VnmDiscovery discovery = new VnmDiscovery(candidate, registry)) {
                return discovery.discover(VNM_DISCOVERY_TIMEOUT_MS);
            }
        }

        default void spot(NetworkInterface candidate) throws IOException {
            new SpotUdp0Discovery(candidate).send();
        }

        /**
         * Creates a fresh DeviceNameDiscovery per call; the predicate decides per host whether a
         * catalog query may go out.
         */
        default void name(DeviceRecord device, DeviceRegistry registry, Predicate<String> mayQueryCatalogHost) {
            new DeviceNameDiscovery(registry, mayQueryCatalogHost).discoverName(device);
        }

        /**
         * Kept as an action so the waits inside runInitialDiscovery go through the same
         * replaceable object as the probes.
         */
        default void pause(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }

    /**
     * The convenience constructors all end in the full constructor, defaulting to the platform
     * interface provider and capture, URemoteConnection::new, the default actions, RETRY_DELAY_MS
     * and DiscoverySettings.MODE.
     */
    public DeviceManager() {
        this(null, new DeviceRegistry());
    }

    public DeviceManager(DeviceRegistry registry) {
        this(null, registry);
    }

    public DeviceManager(String interfaceName) {
        this(interfaceName, new DeviceRegistry());
    }

    public DeviceManager(String interfaceName, DeviceRegistry registry) {
        this(interfaceName, registry, PlatformNetwork.networkInterfaceProvider(),
                PlatformNetwork.packetCapture());
    }

    public DeviceManager(String interfaceName, DeviceRegistry registry,
                         NetworkInterfaceProvider interfaceProvider, PacketCapture packetCapture) {
        this(interfaceName, registry, interfaceProvider, packetCapture, URemoteConnection::new);
    }

    DeviceManager(String interfaceName, DeviceRegistry registry,
                                       NetworkInterfaceProvider interfaceProvider, PacketCapture packetCapture,
                                       Function<DeviceRecord, URemoteConnection> connectionFactory) {
        this(interfaceName, registry, interfaceProvider, packetCapture, connectionFactory,
                new DiscoveryActions() { }, RETRY_DELAY_MS);
    }

    DeviceManager(String interfaceName, DeviceRegistry registry,
                  NetworkInterfaceProvider interfaceProvider, PacketCapture packetCapture,
                  Function<DeviceRecord, URemoteConnection> connectionFactory,
                  DiscoveryActions discoveryActions, long discoveryRetryMillis) {
        this(interfaceName, registry, interfaceProvider, packetCapture, connectionFactory,
                discoveryActions, discoveryRetryMillis, DiscoverySettings.MODE);
    }

    /**
     * Validates every collaborator and a positive retry delay before touching the registry, so a
     * rejected argument leaves no listener registered.
     */
    DeviceManager(String interfaceName, DeviceRegistry registry,
                  NetworkInterfaceProvider interfaceProvider, PacketCapture packetCapture,
                  Function<DeviceRecord, URemoteConnection> connectionFactory,
                  DiscoveryActions discoveryActions, long discoveryRetryMillis,
                  DiscoverySettings.Mode discoveryMode) {
        this.discoveryMode = Objects.requireNonNull(discoveryMode, "discoveryMode");
        this.discoveryActions = Objects.requireNonNull(discoveryActions, "discoveryActions");
        if (discoveryRetryMillis <= 0L) {
            throw new IllegalArgumentException("retry delay must be positive");
        }
        this.discoveryRetryMillis = discoveryRetryMillis;
        if (registry == null) {
            throw new IllegalArgumentException("registry is required");
        }
        this.interfaceNameOverride = normalizeNullable(interfaceName);
        this.registry = registry;
        this.interfaceProvider = Objects.requireNonNull(interfaceProvider, "interfaceProvider");
        this.packetCapture = Objects.requireNonNull(packetCapture, "packetCapture");
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");

        // Registered once here; stop and close do not remove it, so registry events keep reaching
        // device listeners after stop, while name requests are ignored.
        this.registry.addListener(registryListener);
    }

    /**
     * A second call while running returns at once. Everything built here hangs off the new epoch,
     * so tasks from an earlier start that are still finishing see discoveryActive false and
     * return.
     */
    public synchronized void start() throws IOException {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        try {
            candidateInterfaces = List.of();
            networkSignature = null;
            discoveryExecutor = Executors.newSingleThreadScheduledExecutor(
                    daemonThreadFactory("device-discovery"));
            long epoch = ++discoveryEpoch;
            // The queue's task rechecks the epoch on each run, so lookups queued before a restart
            // do nothing; the second delay is the larger of the retry delay and 30 seconds, e.g.
            // 30000 for the default 2500.
            nameDiscoveryQueue = new NameDiscoveryQueue(registry::getByIp,
                    device -> {
                        if (discoveryActive(epoch)) {
                            discoverName(device);
                        }
                    },
                    discoveryRetryMillis,
                    Math.max(discoveryRetryMillis, 30_000L));
            // Runs immediately, then discoveryRetryMillis after each run finishes; on a single
            // thread, runs never overlap.
            discoveryExecutor.scheduleWithFixedDelay(() -> maintainDiscovery(epoch),
                    0L, discoveryRetryMillis, TimeUnit.MILLISECONDS);

            lastResumeTick = System.currentTimeMillis();
            resumeMonitor = Executors.newSingleThreadScheduledExecutor(
                    daemonThreadFactory("device-resume-monitor"));
            // Ticks once a second; a gap over 30 seconds, e.g. 45000 ms after the machine slept,
            // means ticks were missed, so discovery restarts through refreshAfterResume.
            resumeMonitor.scheduleWithFixedDelay(() -> {
                long now = System.currentTimeMillis();
                long gap = now - lastResumeTick;
                lastResumeTick = now;
                if (gap > 30_000L) {
                    refreshAfterResume();
                }
            }, 1L, 1L, TimeUnit.SECONDS);

            LOG.info("Device discovery identity verification: {}",
                    DiscoverySettings.VERIFY_DEVICE_IDENTITY);
            LOG.info("Device discovery mode: {}", discoveryMode);
            LOG.info("DeviceManager started; selecting interface");
            // Auto-connect starts last, after discovery is scheduled.
            if (autoConnect != null) autoConnect.start();
        } catch (RuntimeException e) {
            running.set(false);
            cleanupResources();
            throw e;
        }
    }

    /**
     * With an override the provider must resolve that one name; otherwise it supplies the whole
     * candidate list.
     */
    private List<NetworkInterface> selectInterfaces() throws IOException {
        if (interfaceNameOverride != null) {
            return List.of(interfaceProvider.select(interfaceNameOverride));
        }
        return interfaceProvider.discoveryInterfaces();
    }

    /**
     * True only for the current epoch, while running, on a thread that is not interrupted;
     * shutdownNow interrupts the discovery thread, so a run in progress also stops.
     */
    private boolean discoveryActive(long epoch) {
        synchronized (this) {
            return running.get() && discoveryEpoch == epoch
                    && !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * One maintenance pass: detect network changes, expire devices, refresh names, then either
     * probe over UDP or keep or replace the capture interface. An exception ends the pass and is
     * logged only if the epoch is still current; the next scheduled run retries.
     */
    private void maintainDiscovery(long epoch) {
        try {
            if (!discoveryActive(epoch)) {
                return;
            }
            List<NetworkInterface> fresh = selectInterfaces();
            String signature = fresh.stream()
                    .map(iface -> iface.getName() + iface.getInterfaceAddresses().stream()
                            .filter(address -> address.getAddress() instanceof Inet4Address)
                            .map(address -> address.getAddress().getHostAddress() +
                                    "/" + address.getNetworkPrefixLength())
                            .sorted()
                            .collect(Collectors.joining(",")))
                    .sorted()
                    .collect(Collectors.joining("|"));
            String previousSignature = networkSignature;
            networkSignature = signature;
            // Any change after the first run restarts discovery as a whole; the return skips the
            // rest because refreshAfterResume works on its own thread.
            if (previousSignature != null && !previousSignature.equals(signature)) {
                refreshAfterResume();
                return;
            }

            // Each device unseen for DEVICE_TIMEOUT_MILLIS is removed; if it is the current
            // session's device, that session is detached under the lock and released outside it.
            for (DeviceRecord expired : registry.removeExpired(
                    System.currentTimeMillis(), DiscoverySettings.DEVICE_TIMEOUT_MILLIS)) {
                LOG.info("Device no longer available: {} [{}]",
                        expired.getName(), expired.getIpAddress());
                URemoteConnection current;
                synchronized (this) {
                    current = remoteConnection;
                    if (current != null && sameIp(current.getDevice(), expired)) {
                        remoteConnection = null;
                    } else {
                        current = null;
                    }
                }
                releaseConnection(current);
            }
            // refreshSync is called for every non-expired device on each pass.
            NameDiscoveryQueue queue = nameDiscoveryQueue;
            if (queue != null) {
                for (DeviceRecord device : getDevices()) {
                    queue.refreshSync(device);
                }
            }

            // UDP-only mode never opens a capture and skips the rest of this pass.
            if (discoveryMode == DiscoverySettings.Mode.UDP_ONLY) {
                maintainUdpDiscovery(fresh, epoch);
                return;
            }

            CopperLanSniffer selectedCapture = sniffer;
            NetworkInterface selectedNetwork = networkInterface;
            long now = System.currentTimeMillis();
            // While a capture runs on the selected interface, a VNM probe goes out at most every
            // 10 seconds: with 2.5 second runs, those at 2.5, 5 and 7.5 s skip it and the run at
            // 10 s probes.
            if (selectedCapture != null && selectedCapture.isRunning() && selectedNetwork != null
                    && now - lastAvailabilityProbeMillis >= 10_000L) {
                lastAvailabilityProbeMillis = now;
                discoveryActions.vnm(selectedNetwork, registry);
            }

            synchronized (this) {
                if (!discoveryActive(epoch)) {
                    return;
                }
                candidateInterfaces = fresh;
                NetworkInterface selected = networkInterface;
                // Still available means the same name is present with exactly the same
                // address-list text as at selection; a changed address or a lost interface drops
                // the capture.
                boolean stillAvailable = selected != null && fresh.stream()
                        .anyMatch(iface -> iface.getName().equals(selected.getName()) &&
                                iface.getInterfaceAddresses().toString().equals(selectedInterfaceAddresses));
                // With a healthy capture, the pass only queues name discovery for all registered
                // devices.
                if (sniffer != null && sniffer.isRunning() && stillAvailable) {
                    for (DeviceRecord device : registry.getDevices()) {
                        requestNameDiscovery(device);
                    }
                    return;
                }
                // A stale capture is closed and both fields are cleared before reprobing, so
                // getNetworkInterface reports nothing while a new interface is sought.
                if (sniffer != null) {
                    LOG.warn("Discovery capture unavailable on {}; selecting interface again",
                            selected == null ? "unknown" : selected.getName());
                    closeSniffer(sniffer);
                    sniffer = null;
                    networkInterface = null;
                }
            }

            // Candidates are tried in provider order and the first that passes probeInterface
            // wins; later ones are not probed this pass.
            for (NetworkInterface candidate : fresh) {
                if (!discoveryActive(epoch)) {
                    return;
                }
                if (probeInterface(candidate, epoch)) {
                    return;
                }
            }
            LOG.debug("No uTrack found; discovery will retry with refreshed interfaces");
        } catch (Exception e) {
            if (discoveryActive(epoch)) {
                logDiscoveryError("Discovery maintenance", e);
            }
        }
    }

    /**
     * UDP-only counterpart of the capture path: probes every candidate each pass without a
     * capture, even after one has answered, and records the first that answers.
     */
    private void maintainUdpDiscovery(List<NetworkInterface> fresh, long epoch) {
        synchronized (this) {
            if (!discoveryActive(epoch)) {
                return;
            }
            candidateInterfaces = fresh;
            NetworkInterface selected = networkInterface;
            // Forgets a selection whose interface vanished or whose addresses changed, so a new
            // one can be chosen below.
            if (selected != null && fresh.stream().noneMatch(iface -> iface.getName()
                    .equals(selected.getName()) && iface.getInterfaceAddresses().toString()
                    .equals(selectedInterfaceAddresses))) {
                networkInterface = null;
                selectedInterfaceAddresses = null;
            }
        }
        boolean selected = false;
        for (NetworkInterface candidate : fresh) {
            if (!discoveryActive(epoch)) {
                return;
            }
            // Passing null as the sniffer skips both pauses and the correlation step in
            // runInitialDiscovery.
            boolean answered = runInitialDiscovery(candidate, null, epoch);
            synchronized (this) {
                if (!discoveryActive(epoch)) {
                    return;
                }
                // Only the first answering candidate is recorded; the log line appears only when
                // the selected name changes.
                if (answered && !selected) {
                    if (networkInterface == null || !networkInterface.getName().equals(candidate.getName())) {
                        LOG.info("Selected UDP discovery interface: {}", candidate.getName());
                    }
                    networkInterface = candidate;
                    selectedInterfaceAddresses = candidate.getInterfaceAddresses().toString();
                    selected = true;
                }
            }
        }
        if (!discoveryActive(epoch)) {
            return;
        }
        // After probing, every registered device is queued for name discovery, whether or not any
        // interface answered.
        for (DeviceRecord device : registry.getDevices()) {
            requestNameDiscovery(device);
        }
        if (!selected) {
            LOG.debug("No UDP discovery replies; will retry with refreshed interfaces");
        }
    }

    /**
     * Starts a capture on the candidate and keeps it only if initial discovery got answers and the
     * capture is still running; returns true when this candidate became the selected interface.
     */
    private boolean probeInterface(NetworkInterface candidate, long epoch) {
        CopperLanSniffer candidateSniffer = new CopperLanSniffer(
                candidate.getName(), registry, packetCapture);
        boolean selected = false;
        try {
            // The sniffer and interface are published before discovery, so cleanupResources can
            // close this capture if stop happens mid-probe.
            synchronized (this) {
                if (!discoveryActive(epoch)) {
                    return false;
                }
                networkInterface = candidate;
                sniffer = candidateSniffer;
                candidateSniffer.start();
            }
            LOG.debug("Trying interface: {}", NetworkInterfaces.describe(candidate));

            selected = runInitialDiscovery(candidate, candidateSniffer, epoch)
                    && candidateSniffer.isRunning();
            synchronized (this) {
                // Rechecked under the lock, so a stop during the probe cannot leave a selection
                // behind.
                selected = selected && discoveryActive(epoch);
                if (selected) {
                    selectedInterfaceAddresses = candidate.getInterfaceAddresses().toString();
                    lastAvailabilityProbeMillis = System.currentTimeMillis();
                    LOG.info("Selected discovery interface: {}", candidate.getName());
                }
                return selected;
            }
        } catch (Exception e) {
            if (discoveryActive(epoch)) {
                logDiscoveryError("Discovery on " + candidate.getName(), e);
            }
            return false;
        } finally {
            // On any outcome other than selection, including early returns and exceptions, the
            // capture is closed; the fields are cleared only if they still hold this candidate's
            // sniffer, leaving a newer selection intact.
            if (!selected) {
                closeSniffer(candidateSniffer);
                synchronized (this) {
                    if (sniffer == candidateSniffer) {
                        sniffer = null;
                        networkInterface = null;
                    }
                }
            }
        }
    }

    /**
     * Sends VNM and then SpotUdp0 on one interface and reports whether anything answered: a
     * positive VNM reply count or, with a capture, any device the sniffer observed. A failure of
     * either send is logged and does not stop the other.
     */
    private boolean runInitialDiscovery(NetworkInterface candidate,
                                        CopperLanSniffer candidateSniffer, long epoch) {
        // MACs already known before this probe, so correlation can tell which MAC-only records are
        // new.
        Set<String> knownMacs = ConcurrentHashMap.newKeySet();
        for (DeviceRecord d : registry.getDevices()) {
            if (hasText(d.getMacAddress())) {
                knownMacs.add(d.getMacAddress());
            }
        }

        boolean vnmAnswered = false;
        try {
            // Gives a just-started capture time before packets go out.
            if (candidateSniffer != null) {
                discoveryActions.pause(SNIFFER_START_DELAY_MS);
            }
            if (!discoveryActive(epoch)) {
                return false;
            }

            try {
                int replies = discoveryActions.vnm(candidate, registry);
                vnmAnswered = replies > 0;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(Locale.ROOT,
                            "VNM discovery replies on %s: %d", candidate.getName(), replies));
                }
            } catch (Exception e) {
                logDiscoveryError("VNM discovery on " + candidate.getName(), e);
            }
            if (!discoveryActive(epoch)) {
                return false;
            }

            try {
                discoveryActions.spot(candidate);
            } catch (Exception e) {
                logDiscoveryError("SpotUdp0 discovery on " + candidate.getName(), e);
            }

            // Waits for replies to be captured before pairing MACs with IPs.
            if (candidateSniffer != null) {
                discoveryActions.pause(CORRELATION_DELAY_MS);
            }
            if (!discoveryActive(epoch)) {
                return false;
            }
            if (candidateSniffer != null) {
                correlateUniqueIncompleteDevice(knownMacs);
            }

            LOG.debug("UDP discovery on {}: replies={}",
                    candidate.getName(), vnmAnswered);
            // Without a capture, only a VNM reply counts as an answer.
            if (!vnmAnswered && (candidateSniffer == null || !candidateSniffer.hasObservedDevice())) {
                return false;
            }

            for (DeviceRecord device : registry.getDevices()) {
                requestNameDiscovery(device);
            }
            registry.printDevices();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            logDiscoveryError("Initial discovery on " + candidate.getName(), e);
            return false;
        }
    }

    private void correlateUniqueIncompleteDevice(Set<String> knownMacs) {
        DeviceRecord ipOnly = null;
        DeviceRecord newMacOnly = null;

        for (DeviceRecord d : registry.getDevices()) {
            boolean hasIp = hasText(d.getIpAddress());
            boolean hasMac = hasText(d.getMacAddress());

            if (hasIp && !hasMac) {
                if (ipOnly != null) {
                    return;
                }
                ipOnly = d;
            }

            if (hasMac && !hasIp && !knownMacs.contains(d.getMacAddress())) {
                if (newMacOnly != null) {
                    return;
                }
                newMacOnly = d;
            }
        }

        if (ipOnly == null || newMacOnly == null) {
            return;
        }

        registry.updateIp(newMacOnly.getMacAddress(), ipOnly.getIpAddress());
    }

    /**
     * Ignores null devices, calls made while stopped, and devices at one of this host's own
     * addresses.
     */
    private void requestNameDiscovery(DeviceRecord device) {
        NameDiscoveryQueue queue = nameDiscoveryQueue;
        if (running.get() && queue != null && device != null
                && !LocalNetworkIdentity.isLocalAddress(device.getIpAddress())) {
            queue.request(device);
        }
    }

    /**
     * Runs on the name queue. It looks up names only for devices with an IP and either no name yet
     * or type UTRACK24, and never for the device the current session uses.
     */
    private void discoverName(DeviceRecord device) {
        if (!running.get() || device == null
                || (hasText(device.getName()) && device.getDeviceType() != DeviceType.UTRACK24)
                || !hasText(device.getIpAddress())) {
            return;
        }
        try {
            URemoteConnection current = remoteConnection;
            if (current != null && sameIp(current.getDevice(), device)) {
                return;
            }
            // The predicate is evaluated during the lookup, so it also excludes the host of a
            // session made after the lookup began.
            discoveryActions.name(device, registry, ip -> {
                URemoteConnection active = remoteConnection;
                return running.get()
                        && (active == null || !ip.equals(active.getDevice().getIpAddress()));
            });
        } catch (Exception e) {
            logDiscoveryError("Name discovery for " + device.getIpAddress(), e);
        }
    }

    /**
     * Only the call that flips running from true to false cleans up; repeated stops do nothing.
     */
    public synchronized void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        cleanupResources();
        LOG.info("DeviceManager stopped");
    }

    /**
     * Also rolls back a failed start. The epoch bump comes first, so every running discovery task
     * and name lookup stops working before its resources disappear.
     */
    private void cleanupResources() {
        discoveryEpoch++;
        if (autoConnect != null) autoConnect.close();
        if (resumeMonitor != null) {
            resumeMonitor.shutdownNow();
            resumeMonitor = null;
        }
        // disconnect is the non-manual variant, so stop proceeds even during playback or recording
        // and does not suppress auto-connect.
        disconnect();
        NameDiscoveryQueue queue = nameDiscoveryQueue;
        nameDiscoveryQueue = null;
        if (queue != null) {
            queue.close();
        }
        if (discoveryExecutor != null) {
            discoveryExecutor.shutdownNow();
            discoveryExecutor = null;
        }
        closeSniffer(sniffer);
        sniffer = null;
        networkInterface = null;
        candidateInterfaces = List.of();
        selectedInterfaceAddresses = null;
    }

    /**
     * Close failures are logged, not thrown, so cleanup continues.
     */
    private static void closeSniffer(CopperLanSniffer value) {
        if (value == null) {
            return;
        }
        try {
            value.close();
        } catch (Exception e) {
            LOG.warn("Error stopping CopperLan sniffer: ", e);
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public DeviceRegistry getRegistry() {
        return registry;
    }

    /**
     * Registry contents filtered to devices seen within DEVICE_TIMEOUT_MILLIS against one
     * timestamp; the registry may still hold expired entries until maintenance removes them.
     */
    public Collection<DeviceRecord> getDevices() {
        long now = System.currentTimeMillis();
        return registry.getDevices().stream()
                .filter(device -> now - device.lastNetworkSeenMillis() <= DiscoverySettings.DEVICE_TIMEOUT_MILLIS).toList();
    }

    /**
     * Passes -1, which skips the intent-version comparison.
     */
    public void connect(DeviceRecord device) throws IOException {
        connect(device, -1L);
    }

    /**
     * expectedIntent is a value from getConnectionIntentVersion; if another connect or disconnect
     * has bumped it since, e.g. 4 was read but it is now 5, the request fails with
     * CancellationException.
     */
    public void connect(DeviceRecord device, long expectedIntent) throws IOException {
        connect(device, expectedIntent, false);
    }

    /**
     * Shared path for user and automatic connects. Concurrent calls for one IP join one attempt:
     * the first caller becomes the owner and runs the handshake, and the others wait up to 120
     * seconds on its future and share its outcome.
     */
    private void connect(DeviceRecord device, long expectedIntent, boolean automatic) throws IOException {
        requireControl();
        if (device == null || !hasText(device.getIpAddress())) {
            throw new IllegalArgumentException("device with an IP address is required");
        }
        URemoteConnection existing = remoteConnection;
        // Already connected to this IP, so nothing to do, but a manual call still records the
        // device as known.
        if (existing != null && existing.isConnected() && sameIp(existing.getDevice(), device)) {
            if (!automatic) rememberManualConnection(device);
            return;
        }

        String ip = device.getIpAddress();
        CompletableFuture<Void> attempt;
        boolean owner;
        synchronized (connectAttemptLock) {
            attempt = connectAttempts.get(ip);
            owner = attempt == null;
            if (owner) {
                attempt = new CompletableFuture<>();
                connectAttempts.put(ip, attempt);
            }
        }
        // A thread holding connectionIoLock is inside a handshake; waiting here on another
        // attempt, whose owner needs that lock, would only block until the 120 second timeout.
        if (!owner && !attempt.isDone() && Thread.holdsLock(connectionIoLock)) {
            throw new IOException("Cannot join a connect attempt from its handshake callback");
        }
        // The owner sets a new intent, which releases any previous session, then connects; the
        // future carries either result to the waiting callers.
        if (owner) {
            try {
                long generation = replaceConnectionIntent(device, expectedIntent, true, automatic);
                connectInternal(device, generation, false);
                attempt.complete(null);
            } catch (IOException | RuntimeException e) {
                attempt.completeExceptionally(e);
            } finally {
                // The two-argument remove drops only this attempt, never a newer one registered
                // for the same IP.
                synchronized (connectAttemptLock) {
                    connectAttempts.remove(ip, attempt);
                }
            }
        }
        try {
            // The owner reaches this with its future already done, so only joining callers
            // actually wait.
            attempt.get(120, TimeUnit.SECONDS);
            URemoteConnection current = remoteConnection;
            // Remembered only if the session that now exists is to this IP, since another intent
            // may have replaced it during the wait.
            if (!automatic && current != null && current.isConnected()
                    && sameIp(current.getDevice(), device)) {
                rememberManualConnection(device);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for uTrack connection", e);
        } catch (TimeoutException e) {
            throw new SocketTimeoutException("Timed out waiting for uTrack connection");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException failure) throw failure;
            if (e.getCause() instanceof RuntimeException runtimeFailure) throw runtimeFailure;
            throw new IOException("uTrack connection failed", e.getCause());
        }
    }
    public DeviceRecord getConnectionTarget() { return reconnectTarget; }

    /**
     * Persist failures are only logged; the session stays up and auto-connect resumes either way.
     */
    private void rememberManualConnection(DeviceRecord device) {
        if (connectionPreferences == null) return;
        try { connectionPreferences.remember(device); }
        catch (IOException failure) { LOG.warn("Connected device could not be remembered: {}", failure.toString()); }
        autoConnect.resume();
    }
    public long getConnectionIntentVersion() { return connectionIntentVersion; }

    /**
     * The one-argument form is a plain intent change, with no version check and no playback guard.
     */
    private long replaceConnectionIntent(DeviceRecord target) {
        return replaceConnectionIntent(target, -1L, false);
    }

    private long replaceConnectionIntent(DeviceRecord target, long expectedIntent, boolean manual) {
        return replaceConnectionIntent(target, expectedIntent, manual, false);
    }
    /**
     * Central intent switch. Under this monitor it validates the request, bumps every generation
     * counter, resets recovery state and detaches the current session; outside the lock it
     * interrupts any recovery thread and releases the old session. Returns the new generation for
     * connectInternal.
     */
    private long replaceConnectionIntent(DeviceRecord target, long expectedIntent, boolean manual, boolean automatic) {
        URemoteConnection previous;
        Thread recovery;
        long generation;
        synchronized (this) {
            // An automatic attempt proceeds only while running and allowed by the service, when
            // the target is the one and only available known device (same object), nothing is
            // connected or connecting and no live recovery exists; e.g. two known devices present
            // make available.size() 2 and cancel it.
            if (automatic) {
                List<DeviceRecord> available = getDevices().stream()
                        .filter(device -> hasText(device.getIpAddress()) && connectionPreferences.snapshot().knownDevices().stream()
                                .anyMatch(known -> known.id().equals(ConnectionPreferences.identity(device.getMacAddress())))).toList();
                if (!running.get() || !autoConnect.allowed(target, expectedIntent)
                        || available.size() != 1 || available.get(0) != target
                        || remoteConnection != null
                        && (remoteConnection.isConnected() || remoteConnection.isConnecting())
                        || (connectionRecoveryPending || metadataRecoveryPending)
                                && freshRecoveryTarget(reconnectTarget) != null) {
                    throw new CancellationException("Automatic connection is no longer applicable.");
                }
                // The caller's own attempt is already in the map, so a second entry means another
                // connect is in flight, and that one takes priority.
                synchronized (connectAttemptLock) {
                    if (connectAttempts.size() != 1) {
                        throw new CancellationException("Manual connection takes priority.");
                    }
                }
            }
            if (expectedIntent >= 0L && expectedIntent != connectionIntentVersion) {
                throw new CancellationException("Connection request cancelled or superseded.");
            }
            // Manual changes, including disconnectManually, refuse to drop a session that is
            // playing or recording.
            if (manual && remoteConnection != null && remoteConnection.isConnected()
                    && (remoteConnection.getTransportState().isPlaybackActive()
                    || remoteConnection.getTransportState() == TransportState.RECORDING
                    || remoteConnection.getRecordingInfo().recording())) {
                throw new IllegalStateException(
                        "Stop playback or recording before disconnecting or switching devices.");
            }
            // The epoch bumps invalidate every in-flight connect and recovery; metadata attempts
            // restart at 1.
            generation = ++connectionRecoveryEpoch;
            connectionIntentVersion++;
            metadataRecoveryEpoch++;
            metadataSessionAttempts = 1;
            metadataRecoveryPending = false;
            connectionRecoveryPending = false;
            reconnectTarget = target;
            // A manual disconnect, where the target is null, also calls suppress on the
            // auto-connect service.
            if (manual && target == null && autoConnect != null) autoConnect.suppress();
            recovery = recoveryThread;
            recoveryThread = null;
            previous = remoteConnection;
            remoteConnection = null;
        }
        // A recovery thread that starts a new intent itself is not interrupted.
        if (recovery != null && recovery != Thread.currentThread()) {
            recovery.interrupt();
        }
        releaseConnection(previous);
        return generation;
    }

    /**
     * cancel runs on the caller's thread; close runs on its own daemon thread, so callers holding
     * locks do not wait for it.
     */
    private static void releaseConnection(URemoteConnection connection) {
        if (connection == null) {
            return;
        }
        connection.cancel();
        Thread cleanup = new Thread(connection::close, "uremote-connection-close");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Called before each step of a connect: the guard can throw IOException, a newer generation
     * throws CancellationException, and an interrupted thread throws IOException.
     */
    private void checkConnectionIntent(long generation) throws IOException {
        requireControl();
        if (generation != connectionRecoveryEpoch) {
            throw new CancellationException("Connection request cancelled or superseded.");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Connection attempt superseded or cancelled");
        }
    }

    /**
     * Builds and connects a new session under connectionIoLock. Metadata recovery passes force to
     * replace a session to the same IP; without force, a live session to that IP is kept. Intent
     * is rechecked before each step, so a superseded attempt does not install its session.
     */
    private void connectInternal(DeviceRecord device, long generation, boolean force) throws IOException {
        synchronized (connectionIoLock) {
            checkConnectionIntent(generation);
            URemoteConnection current = remoteConnection;
            // With force, a session with a busy or missing drive, a known title, elapsed time,
            // active playback or recording is left in place and no new session is made.
            if (force && current != null && (usbDriveUnavailable(current)
                    || current.getPlaybackInfo().title() != null
                    || current.getPlaybackInfo().elapsedSeconds() > 0
                    || current.getTransportState().isPlaybackActive()
                    || current.getTransportState() == TransportState.RECORDING)) {
                return;
            }
            if (!force && current != null && current.isConnected()
                    && sameIp(current.getDevice(), device)) {
                return;
            }
            // The old session is detached under the monitor and released outside it.
            synchronized (this) {
                checkConnectionIntent(generation);
                remoteConnection = null;
            }
            releaseConnection(current);

            // Each try builds a fresh session; e.g. if the first two tries fail with the
            // REGISTER_APP message they sleep 750 then 1500 ms, and a failure on the third is
            // thrown.
            for (int attempt = 1; attempt <= CONNECT_ATTEMPTS_AFTER_APP_REJECTION; attempt++) {
                checkConnectionIntent(generation);
                URemoteConnection next = connectionFactory.apply(device);
                // Stored listeners are attached before the session connects.
                for (TransportListener listener : transportListeners) next.addTransportListener(listener);
                for (RecordingListener listener : recordingListeners) next.addRecordingListener(listener);
                for (PlaybackListener listener : playbackListeners) next.addPlaybackListener(listener);
                for (DeviceSettingsListener listener : deviceSettingsListeners) next.addDeviceSettingsListener(listener);
                for (UsbDriveFormatListener listener : usbDriveFormatListeners) next.addUsbDriveFormatListener(listener);
                for (UsbDriveStatusListener listener : usbDriveStatusListeners) next.addUsbDriveStatusListener(listener);
                for (BrowserListener listener : browserListeners) next.addBrowserListener(listener);
                for (PlaylistListener listener : playlistListeners) next.addPlaylistListener(listener);
                for (MeterListener listener : meterListeners) next.addMeterListener(listener);
                for (MixerListener listener : mixerListeners) next.addMixerListener(listener);
                // Both handlers refer to this session object, so a callback from a replaced
                // session fails the identity checks in the recovery methods.
                next.setPlaybackMetadataFailureHandler(() -> recoverMetadataOnNewSession(next));
                next.setConnectionLostHandler(() -> recoverConnectionAfterLoss(next));
                // Published before connect, so isConnecting and the getters see the session during
                // the handshake.
                synchronized (this) {
                    checkConnectionIntent(generation);
                    remoteConnection = next;
                }
                try {
                    next.connect();
                    checkConnectionIntent(generation);
                    return;
                } catch (IOException | RuntimeException e) {
                    synchronized (this) {
                        if (remoteConnection == next) remoteConnection = null;
                    }
                    releaseConnection(next);
                    checkConnectionIntent(generation);
                    // Only an IOException whose message contains the REGISTER_APP text is retried,
                    // and never after the last try; any other failure is rethrown at once.
                    if (!(e instanceof IOException) || e.getMessage() == null
                            || !e.getMessage().contains("REGISTER_APP kreeg geen 112-byte")
                            || attempt == CONNECT_ATTEMPTS_AFTER_APP_REJECTION) {
                        throw e;
                    }
                    try {
                        // An interrupted sleep means the attempt was superseded; the flag is
                        // restored and the retry abandoned.
                        Thread.sleep(750L * attempt);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Connection retry cancelled", interrupted);
                    }
                }
            }
        }
    }

    /**
     * Playback-metadata failure handler. It starts one background thread that forces a new session
     * to the same device, while both the generation and the metadata epoch stay unchanged, until a
     * forced connect returns or the attempt cap is hit.
     */
    private void recoverMetadataOnNewSession(URemoteConnection failed) {
        long generation;
        long metadataEpoch;
        synchronized (this) {
            // Skips when the failing session is no longer current, a recovery already runs, the
            // cap is reached, or the session shows a busy drive, a title, elapsed time, playback
            // or recording.
            if (remoteConnection != failed || metadataRecoveryPending || connectionRecoveryPending
                    || metadataSessionAttempts >= MAX_METADATA_SESSION_ATTEMPTS
                    || usbDriveUnavailable(failed)
                    || failed.getPlaybackInfo().title() != null
                    || failed.getPlaybackInfo().elapsedSeconds() > 0
                    || failed.getTransportState().isPlaybackActive()
                    || failed.getTransportState() == TransportState.RECORDING) {
                return;
            }
            metadataRecoveryPending = true;
            generation = connectionRecoveryEpoch;
            metadataEpoch = metadataRecoveryEpoch;
        }
        Thread recovery = new Thread(() -> {
            try {
                while (generation == connectionRecoveryEpoch
                        && metadataEpoch == metadataRecoveryEpoch) {
                    synchronized (this) {
                        // The post-increment both checks and consumes an attempt; the device must
                        // also still be fresh in the registry.
                        if (generation != connectionRecoveryEpoch
                                || metadataEpoch != metadataRecoveryEpoch
                                || freshRecoveryTarget(failed.getDevice()) == null
                                || metadataSessionAttempts++ >= MAX_METADATA_SESSION_ATTEMPTS) {
                            return;
                        }
                    }
                    try {
                        // Passing force makes connectInternal replace the same-IP session; on
                        // failure the loop retries straight away while attempts remain.
                        connectInternal(failed.getDevice(), generation, true);
                        return;
                    } catch (IOException | RuntimeException e) {
                        if (generation == connectionRecoveryEpoch) {
                            LOG.warn("Metadata recovery connection failed", e);
                        }
                    }
                }
            } finally {
                // Clears the flag only for its own epochs; a newer intent or loss has already
                // reset it.
                synchronized (this) {
                    if (generation == connectionRecoveryEpoch
                            && metadataEpoch == metadataRecoveryEpoch) {
                        metadataRecoveryPending = false;
                    }
                }
            }
        }, "uremote-metadata-session-recovery");
        recovery.setDaemon(true);
        recovery.start();
    }

    /**
     * Finds the registry record to reconnect to: it needs an IP and a name, must have been seen
     * within DEVICE_TIMEOUT_MILLIS, and must match the target's MAC or, when the target has no
     * MAC, its IP and name. With a MAC, the match still holds after the device's IP changes.
     */
    private DeviceRecord freshRecoveryTarget(DeviceRecord target) {
        if (target == null) {
            return null;
        }
        return registry.getDevices().stream()
                .filter(device -> hasText(device.getIpAddress()) && hasText(device.getName())
                        && System.currentTimeMillis() - device.lastNetworkSeenMillis() <= DiscoverySettings.DEVICE_TIMEOUT_MILLIS
                        && (hasText(target.getMacAddress())
                                ? target.getMacAddress().equals(device.getMacAddress())
                                : sameIp(target, device)
                                        && Objects.equals(target.getName(), device.getName())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Connection-lost handler: only the current session can trigger it, and not while a recovery
     * is pending; the bumped generation cancels any in-flight connect or metadata recovery.
     */
    private void recoverConnectionAfterLoss(URemoteConnection failed) {
        synchronized (this) {
            if (!running.get() || remoteConnection != failed || connectionRecoveryPending) {
                return;
            }
            long generation = ++connectionRecoveryEpoch;
            startConnectionRecovery(failed.getDevice(), generation);
        }
    }

    /**
     * Starts the recovery thread for a generation unless stopped, superseded or already
     * recovering, and resets metadata recovery state and the reconnect target first.
     */
    private void startConnectionRecovery(DeviceRecord target, long generation) {
        synchronized (this) {
            if (!running.get() || generation != connectionRecoveryEpoch || connectionRecoveryPending) {
                return;
            }
            connectionRecoveryPending = true;
            metadataRecoveryEpoch++;
            metadataRecoveryPending = false;
            reconnectTarget = target;
            recoveryThread = new Thread(() -> {
                try {
                    // Loops while running, control is allowed and no newer generation exists; each
                    // round reconnects to the fresh registry record if one exists, otherwise it
                    // just waits.
                    while (running.get() && controlAllowed() && generation == connectionRecoveryEpoch) {
                        DeviceRecord fresh = freshRecoveryTarget(target);
                        if (fresh != null) {
                            try {
                                LOG.info("uTrack reconnecting: {} [{}]",
                                        fresh.getName(), fresh.getIpAddress());
                                connectInternal(fresh, generation, false);
                                if (generation == connectionRecoveryEpoch) {
                                    LOG.info("uTrack connection restored: {} [{}]",
                                            fresh.getName(), fresh.getIpAddress());
                                }
                                return;
                            } catch (IOException | RuntimeException e) {
                                if (generation != connectionRecoveryEpoch) return;
                                // Clears an interrupt left by the failed attempt, which would
                                // otherwise end the loop at the next sleep or
                                // checkConnectionIntent.
                                Thread.interrupted();
                                LOG.debug("uTrack reconnect failed", e);
                            }
                        }
                        Thread.sleep(CONNECTION_RECOVERY_RETRY_MILLIS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Only the current generation may clear the pending flag and thread field; a
                    // newer recovery keeps its own.
                    synchronized (this) {
                        if (generation == connectionRecoveryEpoch) {
                            connectionRecoveryPending = false;
                            recoveryThread = null;
                        }
                    }
                }
            }, "uremote-connection-recovery");
            recoveryThread.setDaemon(true);
            recoveryThread.start();
        }
    }

    /**
     * Restarts discovery on a separate thread: stop, clear the registry, start, and resume
     * recovery toward the previous target. It holds this monitor throughout, so start, stop and
     * listener changes wait until it finishes.
     */
    public void refreshAfterResume() {
        if (!running.get() || !refreshPending.compareAndSet(false, true)) return;
        Thread refresh = new Thread(() -> {
            try {
                synchronized (this) {
                    if (!running.get()) return;
                    // Read before stop, because stop's disconnect sets it to null.
                    DeviceRecord target = reconnectTarget;
                    LOG.info("Refreshing device discovery after resume/network change");
                    stop();
                    registry.clear();
                    start();
                    // After stop the current epoch already belongs to the new state, so passing it
                    // lets startConnectionRecovery begin at once.
                    if (target != null) startConnectionRecovery(target, connectionRecoveryEpoch);
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("Network refresh failed", e);
            } finally {
                refreshPending.set(false);
            }
        }, "uremote-network-refresh");
        refresh.setDaemon(true);
        refresh.start();
    }

    /**
     * Transport and browser commands go through requireTransportConnection and need both control
     * and transport permission; settings, mixer and drive commands only need control and a ready
     * session.
     */
    public void record() throws IOException { requireTransportConnection().record(); }

    /**
     * Getters like this read the current session once and fall back to an unknown value when there
     * is none; they do not consult the control guard.
     */
    public RecordingInfo getRecordingInfo() {
        URemoteConnection current = remoteConnection;
        return current == null ? RecordingInfo.unknown() : current.getRecordingInfo();
    }

    /**
     * Pattern for every session-level listener kind: keep it in the list that outlives sessions
     * and mirror the change on the current session; null is ignored and duplicates are skipped.
     */
    public synchronized void addRecordingListener(RecordingListener listener) {
        if (listener == null) {
            return;
        }
        recordingListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addRecordingListener(listener);
        }
    }

    public synchronized void removeRecordingListener(RecordingListener listener) {
        recordingListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeRecordingListener(listener);
        }
    }

    public void startPlaybackAt(int elapsedSeconds) throws IOException {
        requireTransportConnection().playFrom(elapsedSeconds);
    }

    public void pausePlayback() throws IOException { requireTransportConnection().pause(); }

    public void resumePlayback() throws IOException { requireTransportConnection().resume(); }

    public void startPlayback() throws IOException { requireTransportConnection().play(); }

    public void stopPlayback() throws IOException { requireTransportConnection().stop(); }
    public void selectPlaylistSong(int songIndex) throws IOException { requireTransportConnection().selectPlaylistSong(songIndex); }
    public void previousTrack() throws IOException { requireTransportConnection().previousTrack(); }

    public void nextTrack() throws IOException { requireTransportConnection().nextTrack(); }

    /**
     * Settings writes wait for the session to be ready but do not consult sync status.
     */
    public void setAutoPlayEnabled(boolean enabled) throws IOException {
        requireConnection().setAutoPlayEnabled(enabled);
    }

    public void setClockSourceId(int id) throws IOException {
        requireConnection().setClockSourceId(id);
    }

    public void setClockSource(ClockSource value) throws IOException {
        requireConnection().setClockSource(value);
    }

    public void setFootSwitch(FootSwitchAction value) throws IOException {
        requireConnection().setFootSwitch(value);
    }

    public void setDeviceDateTime(LocalDateTime value) throws IOException {
        requireConnection().setDeviceDateTime(value);
    }

    public void setDhcpEnabled(boolean enabled) throws IOException {
        requireConnection().setDhcpEnabled(enabled);
    }

    public void setStaticIpAddress(String value) throws IOException {
        requireConnection().setStaticIpAddress(value);
    }

    public void setSubnetMask(String value) throws IOException {
        requireConnection().setSubnetMask(value);
    }

    public void setRecordingSampleRateHz(int value) throws IOException {
        requireConnection().setRecordingSampleRateHz(value);
    }

    public void setRecordingBitDepth(int value) throws IOException {
        requireConnection().setRecordingBitDepth(value);
    }

    public void setRecordingTrackCount(int value) throws IOException {
        requireConnection().setRecordingTrackCount(value);
    }

    public void setPreRecordingEnabled(boolean enabled) throws IOException {
        requireConnection().setPreRecordingEnabled(enabled);
    }

    public void setOutputAttenuationDb(int value) throws IOException {
        requireConnection().setOutputAttenuationDb(value);
    }

    public void setMidiOffsetMillis(int value) throws IOException {
        requireConnection().setMidiOffsetMillis(value);
    }

    public void setPlaybackMode(PlaybackMode value) throws IOException {
        requireConnection().setPlaybackMode(value);
    }

    public void setStereoOutputs44_48kHz(StereoOutputPair value) throws IOException {
        requireConnection().setStereoOutputs44_48kHz(value);
    }

    public void setStereoOutputs88_96kHz(StereoOutputPair value) throws IOException {
        requireConnection().setStereoOutputs88_96kHz(value);
    }

    public void setMultitrackOutputsPostFader(boolean enabled) throws IOException {
        requireConnection().setMultitrackOutputsPostFader(enabled);
    }

    public void setDeviceName(String value) throws IOException {
        requireConnection().setDeviceName(value);
    }

    public MixerInfo getMixerInfo() {
        URemoteConnection current = remoteConnection;
        return current == null ? MixerInfo.unknown() : current.getMixerInfo();
    }

    /**
     * Unlike the other add methods, a listener already present is not passed to the session again,
     * and without a session a new listener immediately receives MixerInfo.unknown().
     */
    public synchronized void addMixerListener(MixerListener listener) {
        if (listener == null || !mixerListeners.addIfAbsent(listener)) {
            return;
        }
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addMixerListener(listener);
        } else {
            // A failure in that immediate callback is logged and does not undo the registration.
            try {
                listener.mixerUpdated(MixerInfo.unknown());
            } catch (RuntimeException e) {
                CallbackFailureLogger.log(LOG, "Mixer listener failed", e);
            }
        }
    }

    public synchronized void removeMixerListener(MixerListener listener) {
        mixerListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeMixerListener(listener);
        }
    }

    public void requestMixerSnapshot() throws IOException {
        requireConnection().requestMixerSnapshot();
    }

    public void saveMixerToSong() throws IOException {
        requireConnection().saveMixerToSong();
    }

    public void toggleChannelMute(int channelIndex) throws IOException {
        requireConnection().toggleChannelMute(channelIndex);
    }

    public void toggleChannelSolo(int channelIndex) throws IOException {
        requireConnection().toggleChannelSolo(channelIndex);
    }

    public void setChannelMute(int channelIndex, boolean muted) throws IOException {
        requireConnection().setChannelMute(channelIndex, muted);
    }

    public void setChannelSolo(int channelIndex, boolean solo) throws IOException {
        requireConnection().setChannelSolo(channelIndex, solo);
    }

    public void setChannelPan(int channelIndex, double pan) throws IOException {
        requireConnection().setChannelPan(channelIndex, pan);
    }

    public void setChannelPanRaw(int channelIndex, int raw) throws IOException {
        requireConnection().setChannelPanRaw(channelIndex, raw);
    }

    public void setChannelFaderDb(int channelIndex, double db) throws IOException {
        requireConnection().setChannelFaderDb(channelIndex, db);
    }

    public void setChannelFaderRaw(int channelIndex, int raw) throws IOException {
        requireConnection().setChannelFaderRaw(channelIndex, raw);
    }

    public void saveSettings() throws IOException { requireConnection().saveSettings(); }
    public void loadSettings() throws IOException { requireConnection().loadSettings(); }

    public void formatUsbDrive() throws IOException {
        requireConnection().formatUsbDrive();
    }

    /**
     * Browsing goes through the transport check and is refused when sync status forbids transport
     * control.
     */
    public void browseRoot() throws IOException { requireTransportConnection().browseRoot(); }

    public void browseUp() throws IOException { requireTransportConnection().browseUp(); }

    public void browseInto(BrowserItem item) throws IOException {
        requireTransportConnection().browseInto(item);
    }

    public void refreshBrowser() throws IOException { requireTransportConnection().refreshBrowser(); }

    public void openSong(BrowserItem item) throws IOException { requireTransportConnection().openSong(item); }

    public void openMultitrack(BrowserItem item) throws IOException {
        requireTransportConnection().openMultitrack(item);
    }

    public void openPlaylist(BrowserItem item) throws IOException {
        requireTransportConnection().openPlaylist(item);
    }

    public void exitPlaylist() throws IOException {
        requireTransportConnection().exitPlaylist();
    }

    /**
     * Drops the current intent without the playback guard and without suppressing auto-connect;
     * stop uses it.
     */
    public void disconnect() {
        replaceConnectionIntent(null);
    }
    /* User-initiated disconnect: refused during playback or recording, and suppresses auto-connect. */
    public void disconnectManually() {
        replaceConnectionIntent(null, -1L, true);
    }
    public URemoteConnection getRemoteConnection() {
        return remoteConnection;
    }

    /**
     * A handshaking session counts only if no connection recovery is pending or the recovery
     * target is still fresh.
     */
    public boolean isConnecting() {
        URemoteConnection current = remoteConnection;
        return current != null && current.isConnecting()
                && (!connectionRecoveryPending || freshRecoveryTarget(reconnectTarget) != null);
    }

    /**
     * True only while a recovery flag is set and its target is still present and recent in the
     * registry.
     */
    public boolean isReconnecting() {
        return (connectionRecoveryPending || metadataRecoveryPending)
                && freshRecoveryTarget(reconnectTarget) != null;
    }

    public TransportState getTransportState() {
        URemoteConnection current = remoteConnection;
        return current == null ? TransportState.UNKNOWN : current.getTransportState();
    }

    public synchronized void addTransportListener(TransportListener listener) {
        if (listener == null) {
            return;
        }
        transportListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addTransportListener(listener);
        }
    }

    public synchronized void removeTransportListener(TransportListener listener) {
        transportListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeTransportListener(listener);
        }
    }

    /**
     * Unlike the other getters, loop info comes only from a connected session.
     */
    public LoopInfo getLoopInfo() {
        URemoteConnection connection = getRemoteConnection();
        return connection != null && connection.isConnected()
                ? connection.getLoopInfo() : LoopInfo.unknown();
    }
    public void enableLoop(int start, int end) throws IOException { requireTransportConnection().enableLoop(start, end); }

    public void disableLoop() throws IOException { requireTransportConnection().disableLoop(); }

    public PlaybackInfo getPlaybackInfo() {
        URemoteConnection current = remoteConnection;
        return current == null ? PlaybackInfo.unknown() : current.getPlaybackInfo();
    }

    public synchronized void addPlaybackListener(PlaybackListener listener) {
        if (listener == null) {
            return;
        }
        playbackListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addPlaybackListener(listener);
        }
    }

    public synchronized void removePlaybackListener(PlaybackListener listener) {
        playbackListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removePlaybackListener(listener);
        }
    }

    public DeviceSettings getDeviceSettings() {
        URemoteConnection current = remoteConnection;
        return current == null ? DeviceSettings.unknown() : current.getDeviceSettings();
    }

    public synchronized void addDeviceSettingsListener(DeviceSettingsListener listener) {
        if (listener == null) {
            return;
        }
        deviceSettingsListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addDeviceSettingsListener(listener);
        }
    }

    public synchronized void removeDeviceSettingsListener(DeviceSettingsListener listener) {
        deviceSettingsListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeDeviceSettingsListener(listener);
        }
    }

    public UsbDriveFormatStatus getUsbDriveFormatStatus() {
        URemoteConnection current = remoteConnection;
        return current == null ? UsbDriveFormatStatus.UNKNOWN : current.getUsbDriveFormatStatus();
    }

    public synchronized void addUsbDriveFormatListener(UsbDriveFormatListener listener) {
        if (listener == null) {
            return;
        }
        usbDriveFormatListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addUsbDriveFormatListener(listener);
        }
    }

    public synchronized void removeUsbDriveFormatListener(UsbDriveFormatListener listener) {
        usbDriveFormatListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeUsbDriveFormatListener(listener);
        }
    }

    public UsbDriveStatus getUsbDriveStatus() {
        URemoteConnection current = remoteConnection;
        return current == null ? UsbDriveStatus.UNKNOWN : current.getUsbDriveStatus();
    }

    public synchronized void addUsbDriveStatusListener(UsbDriveStatusListener listener) {
        if (listener == null) return;
        usbDriveStatusListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) current.addUsbDriveStatusListener(listener);
    }

    public synchronized void removeUsbDriveStatusListener(UsbDriveStatusListener listener) {
        usbDriveStatusListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) current.removeUsbDriveStatusListener(listener);
    }

    public BrowserDirectory getBrowserDirectory() {
        URemoteConnection current = remoteConnection;
        return current == null ? BrowserDirectory.unknown() : current.getBrowserDirectory();
    }

    public synchronized void addBrowserListener(BrowserListener listener) {
        if (listener == null) return;
        browserListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addBrowserListener(listener);
        }
    }

    public synchronized void removeBrowserListener(BrowserListener listener) {
        browserListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeBrowserListener(listener);
        }
    }

    public PlaylistInfo getPlaylistInfo() {
        URemoteConnection current = remoteConnection;
        return current == null ? PlaylistInfo.unknown() : current.getPlaylistInfo();
    }

    public synchronized void addPlaylistListener(PlaylistListener listener) {
        if (listener == null) {
            return;
        }
        playlistListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addPlaylistListener(listener);
        }
    }

    public synchronized void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removePlaylistListener(listener);
        }
    }

    /**
     * True when the drive is changing, absent or formatting, or the session reports no songs; both
     * forced-session checks use it.
     */
    private static boolean usbDriveUnavailable(URemoteConnection connection) {
        UsbDriveStatus status = connection.getUsbDriveStatus();
        return status == UsbDriveStatus.CHANGING
                || status == UsbDriveStatus.NOT_PRESENT
                || connection.getUsbDriveFormatStatus() == UsbDriveFormatStatus.FORMATTING
                || connection.isNoSongsAvailable();
    }

    /**
     * Returns null, not an unknown snapshot, when there is no session.
     */
    public MeterSnapshot getMeterSnapshot() {
        URemoteConnection current = remoteConnection;
        return current == null ? null : current.getMeterSnapshot();
    }

    public synchronized void addMeterListener(MeterListener listener) {
        if (listener == null) {
            return;
        }
        meterListeners.addIfAbsent(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.addMeterListener(listener);
        }
    }

    public synchronized void removeMeterListener(MeterListener listener) {
        meterListeners.remove(listener);
        URemoteConnection current = remoteConnection;
        if (current != null) {
            current.removeMeterListener(listener);
        }
    }

    /**
     * Checks control, waits in awaitReady, then checks control again because the guard may refuse
     * by then; the returned session can still be replaced afterwards.
     */
    private URemoteConnection requireConnection() throws IOException {
        requireControl();
        URemoteConnection current = remoteConnection;
        if (current == null) throw new IOException("No connected uTrack");
        current.awaitReady();
        requireControl();
        return current;
    }

    /**
     * False when either record or the first IP is null.
     */
    private static boolean sameIp(DeviceRecord first, DeviceRecord second) {
        return first != null && second != null
                && first.getIpAddress() != null
                && first.getIpAddress().equals(second.getIpAddress());
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public List<NetworkInterface> getCandidateInterfaces() {
        return candidateInterfaces;
    }

    /**
     * Unlike the session-level lists, add here does not skip duplicates, so a listener added twice
     * is called twice.
     */
    public void addDeviceListener(DeviceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener runs in its own try, so one failing callback cannot stop the rest.
     */
    private void fireDeviceAdded(DeviceRecord device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceAdded(device);
            } catch (RuntimeException e) {
                CallbackFailureLogger.log(LOG, "DeviceManager listener error in deviceAdded", e);
            }
        }
    }

    private void fireDeviceUpdated(DeviceRecord device) {
        for (DeviceListener listener : listeners) {
            try {
                listener.deviceUpdated(device);
            } catch (RuntimeException e) {
                CallbackFailureLogger.log(LOG, "DeviceManager listener error in deviceUpdated", e);
            }
        }
    }

    /**
     * Daemon threads, so discovery and monitoring never keep the JVM alive.
     */
    private static ThreadFactory daemonThreadFactory(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Blank strings count as missing.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Blank input becomes null; anything else is trimmed.
     */
    private static String normalizeNullable(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private static void logDiscoveryError(String action, Exception e) {
        LOG.warn(action + " failed: ", e);
    }

    /**
     * close only stops; a closed manager can be started again.
     */
    @Override
    public void close() {
        stop();
    }
}

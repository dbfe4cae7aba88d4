package com.js.uremote.device;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects by itself to the one known device that is available, while auto-connect is on,
 * control is allowed and nothing is connected, connecting or recovering.
 */
public final class AutoConnectService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AutoConnectService.class);
    private static final long POLL_MILLIS = 500L;
    private static final long RETRY_MILLIS = 5000L;

    public interface Host {
        Context context();

        void connect(Attempt attempt) throws IOException;
    }

    public record Context(boolean mayConnect, boolean connectedOrConnecting, boolean recovering,
                          long intentVersion, List<DeviceRecord> devices) { }

    /** One connect attempt for a device, valid only for the intent version it was made for. */
    public record Attempt(DeviceRecord device, long intent) { }

    private final ConnectionPreferences preferences;
    private final Host host;
    private volatile Thread loop;
    private volatile Attempt current;
    private volatile boolean suppressed;
    private volatile long nextAttemptMillis;

    public AutoConnectService(ConnectionPreferences preferences, Host host) {
        this.preferences = preferences;
        this.host = host;
    }

    public synchronized void start() {
        if (loop != null) return;
        Thread thread = new Thread(() -> {
            while (loop == Thread.currentThread()) {
                try {
                    attempt();
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    LOG.warn("Auto-connect check failed", e);
                }
            }
        }, "uremote-auto-connect");
        thread.setDaemon(true);
        loop = thread;
        thread.start();
    }

    private void attempt() {
        Context context = host.context();
        if (suppressed || !preferences.snapshot().autoConnect() || !context.mayConnect()
                || context.connectedOrConnecting() || context.recovering()
                || System.currentTimeMillis() < nextAttemptMillis) return;
        List<DeviceRecord> available = context.devices().stream()
                .filter(device -> device.getIpAddress() != null && preferences.snapshot().knownDevices().stream()
                        .anyMatch(known -> known.id().equals(ConnectionPreferences.identity(device.getMacAddress()))))
                .toList();
        if (available.size() != 1) return;
        Attempt attempt = new Attempt(available.get(0), context.intentVersion());
        current = attempt;
        try {
            LOG.info("Auto-connecting to known device {} [{}]", attempt.device().getName(), attempt.device().getIpAddress());
            host.connect(attempt);
        } catch (IOException | RuntimeException e) {
            LOG.info("Auto-connect attempt did not connect: {}", e.toString());
            nextAttemptMillis = System.currentTimeMillis() + RETRY_MILLIS;
        } finally {
            current = null;
        }
    }

    /** Whether the attempt this service is making is for this device and intent version. */
    public boolean allowed(DeviceRecord target, long intent) {
        Attempt attempt = current;
        return attempt != null && attempt.device() == target && attempt.intent() == intent;
    }

    /** Re-arms auto-connect after a manual connect or after turning it on. */
    public void resume() {
        suppressed = false;
        resetWindow();
    }

    public void resetWindow() {
        nextAttemptMillis = 0L;
    }

    /** Stops connecting by itself after a manual disconnect, until resume(). */
    public void suppress() {
        suppressed = true;
    }

    @Override
    public synchronized void close() {
        Thread thread = loop;
        loop = null;
        if (thread != null && thread != Thread.currentThread()) thread.interrupt();
    }
}

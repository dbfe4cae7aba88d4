/*
 * Looks up device names one request at a time on a single daemon scheduler thread. Requests are
 * keyed by trimmed IP address, so at most one is pending per address. enqueue registers a Request
 * and runs it at once. Each run fetches the device afresh, passes it to the discover callback, and
 * then checks again. A normal request reschedules itself, with a delay that doubles up to the cap,
 * until the device has a name or can no longer be found. A refresh runs once even when a name
 * already exists. close() stops the thread and forgets pending requests, and later requests are
 * ignored.
 */
package com.js.uremote.device;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sequentially retrieves device names, retrying with a doubling, capped delay. */
final class NameDiscoveryQueue implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(NameDiscoveryQueue.class);

    /**
     * An entry lives from scheduling until its request finishes, gives up or is cancelled. While
     * it exists, it blocks duplicate requests for that address.
     */
    private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
    /**
     * A single thread keeps lookups sequential, and the daemon flag stops it from keeping the JVM
     * alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(request -> {
        Thread thread = new Thread(request, "device-name-discovery");
        thread.setDaemon(true);
        return thread;
    });
    private final Function<String, DeviceRecord> lookup;
    private final Consumer<DeviceRecord> discover;
    private final long retryMillis;
    private final long maxRetryMillis;
    private volatile boolean closed;

    NameDiscoveryQueue(Function<String, DeviceRecord> lookup, Consumer<DeviceRecord> discover,
                       long retryMillis, long maxRetryMillis) {
        // Rejects a non-positive start delay, and a cap below the start delay such as 500 with
        // 200.
        if (retryMillis <= 0 || maxRetryMillis < retryMillis) {
            throw new IllegalArgumentException("invalid retry delays");
        }
        this.lookup = lookup;
        this.discover = discover;
        this.retryMillis = retryMillis;
        this.maxRetryMillis = maxRetryMillis;
    }

    void request(DeviceRecord device) {
        enqueue(device, false);
    }

    void refreshSync(DeviceRecord device) {
        // Refresh applies only to uTrack24 devices that already have a name.
        if (device == null || !hasName(device) || device.getDeviceType() != DeviceType.UTRACK24) {
            return;
        }
        enqueue(device, true);
    }

    private void enqueue(DeviceRecord device, boolean refresh) {
        // A plain request is skipped when the device already has a name; a refresh is not.
        if (closed || device == null || !refresh && hasName(device)) {
            return;
        }
        String ipAddress = device.getIpAddress();
        if (ipAddress == null || ipAddress.isBlank()) {
            return;
        }
        Request request = new Request(ipAddress.trim(), refresh);
        // putIfAbsent keeps one request per IP. A second call for the same IP, even a refresh, is
        // dropped while the first is pending.
        if (requests.putIfAbsent(request.ip, request) == null) {
            request.schedule(0);
        }
    }

    private final class Request implements Runnable {
        private final String ip;
        private final boolean refresh;
        /**
         * Each request has its own delay, which starts at the base value and grows after every
         * reschedule.
         */
        private long nextDelay = retryMillis;

        Request(String ip, boolean refresh) {
            this.ip = ip;
            this.refresh = refresh;
        }

        void schedule(long delay) {
            if (closed) {
                // Removing with this request as the expected value leaves any newer request for
                // the same IP in place.
                requests.remove(ip, this);
                return;
            }
            try {
                executor.schedule(this, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // The executor was shut down by close().
                requests.remove(ip, this);
            }
        }

        @Override
        public void run() {
            try {
                DeviceRecord device = lookup.apply(ip);
                // Checks again with fresh state, because the name may have arrived while the
                // request was waiting.
                if (closed || device == null || !refresh && hasName(device)) {
                    requests.remove(ip, this);
                    return;
                }
                discover.accept(device);
            } catch (RuntimeException exception) {
                LOG.warn("Name discovery for {} failed; retrying", ip, exception);
            }

            // A refresh ends after a single attempt. A plain request stays queued until the device
            // has a name or is no longer found.
            DeviceRecord current = lookup.apply(ip);
            if (closed || current == null || refresh || hasName(current)) {
                requests.remove(ip, this);
                return;
            }
            LOG.debug("Name discovery incomplete for {}; retrying in {} ms", ip, nextDelay);
            schedule(nextDelay);
            // With a base of 1000 and a cap of 5000, the delays are 1000, 2000, 4000 and then 5000
            // onward. The half-cap test stops doubling from overshooting the cap or overflowing.
            nextDelay = Math.min(maxRetryMillis, nextDelay > maxRetryMillis / 2 ? maxRetryMillis : nextDelay * 2);
        }
    }

    private static boolean hasName(DeviceRecord device) {
        return device.getName() != null && !device.getName().isBlank();
    }

    @Override
    public void close() {
        // Set before shutdown, so running or rescheduling requests see it and drop their entries.
        closed = true;
        executor.shutdownNow();
        requests.clear();
    }
}

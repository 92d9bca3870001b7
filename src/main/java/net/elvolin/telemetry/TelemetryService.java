/*
 * Runs the telemetry lifecycle. start reads the saved flag and either opens a session or purges
 * stored data. It then schedules a checkpoint every 30 seconds and a flush every 5 minutes on a
 * storage thread. Game code calls sampleWorld, which feeds the SessionTracker and triggers an
 * immediate checkpoint when the world or multiplayer state changes. Checkpoints hand snapshots to
 * TelemetryStore. Flushes run on a separate network thread: they read the queue, post it as one
 * batch, and delete the items the server accepted or rejected. The tracker and installation id are
 * guarded by lock, while enabled and stopping are volatile flags read without it.
 */
package net.elvolin.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelemetryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryConstants.MOD_ID);
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Minimum spacing between tracker samples while sampleWorld sees no state change.
     */
    private static final long TICK_SAMPLE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);

    private final Object lock = new Object();
    private final TelemetryConfigStore configStore;
    private final TelemetryStore store;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService networkExecutor;
    private final TelemetryHttpClient httpClient;
    private final String minecraftVersion;
    private final String fabricLoaderVersion;
    /**
     * Set while a flush runs, so an overlapping flush returns immediately instead of sending the
     * same queue twice.
     */
    private final AtomicBoolean flushInProgress = new AtomicBoolean();

    private volatile boolean enabled;
    private volatile boolean stopping;
    private SessionTracker tracker;
    private String installationId;
    private long lastTickSampleNanos;
    private boolean lastObservedWorldConnected;
    private boolean lastObservedWithOtherPlayers;

    private volatile Future<?> currentFlush;

    public TelemetryService(Path configDirectory, String minecraftVersion, String fabricLoaderVersion) {
        configStore = new TelemetryConfigStore(configDirectory);
        store = new TelemetryStore(configDirectory);
        this.minecraftVersion = minecraftVersion;
        this.fabricLoaderVersion = fabricLoaderVersion;
        // Daemon threads, so these executors never keep the JVM running on their own.
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> daemonThread(
                runnable,
                "creativemode-telemetry-storage"
        ));
        networkExecutor = Executors.newSingleThreadExecutor(runnable -> daemonThread(
                runnable,
                "creativemode-telemetry-network"
        ));
        httpClient = new TelemetryHttpClient();
    }

    /**
     * Each call schedules another pair of periodic tasks, so this is meant to run once. The
     * session starts before scheduling so the first checkpoint has a tracker. The immediate flush
     * sends whatever is already queued instead of waiting 5 minutes.
     */
    public void start() {
        enabled = configStore.loadEnabled();
        if (enabled) {
            synchronized (lock) {
                startSession();
            }
        } else {
            store.purgeCollectedState();
        }

        scheduler.scheduleAtFixedRate(
                this::checkpointActiveSafely,
                TelemetryConstants.CHECKPOINT_INTERVAL.toSeconds(),
                TelemetryConstants.CHECKPOINT_INTERVAL.toSeconds(),
                TimeUnit.SECONDS
        );
        scheduler.scheduleAtFixedRate(
                this::flushAsync,
                TelemetryConstants.FLUSH_INTERVAL.toSeconds(),
                TelemetryConstants.FLUSH_INTERVAL.toSeconds(),
                TimeUnit.SECONDS
        );
        if (enabled) {
            flushAsync();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The flag is saved first; if saving fails, nothing changes in memory. Disabling interrupts
     * any in-flight flush, drops the tracker and installation id, then purges stored data.
     * Enabling clears stopping, opens a fresh session and flushes at once.
     */
    public void setEnabled(boolean nextEnabled) {
        if (!configStore.saveEnabled(nextEnabled)) {
            return;
        }
        if (enabled == nextEnabled) {
            return;
        }

        enabled = nextEnabled;
        if (!nextEnabled) {
            Future<?> flush = currentFlush;
            if (flush != null) {
                flush.cancel(true);
            }
            synchronized (lock) {
                tracker = null;
                installationId = null;
            }
            store.purgeCollectedState();
        } else {
            synchronized (lock) {
                stopping = false;
                startSession();
            }
            flushAsync();
        }
    }

    /**
     * Throttled: with no change in world or multiplayer state, calls within a second of the last
     * accepted one return early, so a call 0.5 s after it does nothing. A change always passes and
     * also queues a checkpoint on the storage thread.
     */
    public void sampleWorld(boolean worldConnected, int playerCount) {
        if (!enabled || stopping) {
            return;
        }
        long now = System.nanoTime();
        boolean withOtherPlayers = worldConnected && playerCount > 1;
        boolean stateChanged = worldConnected != lastObservedWorldConnected
                || withOtherPlayers != lastObservedWithOtherPlayers;
        if (!stateChanged && now - lastTickSampleNanos < TICK_SAMPLE_INTERVAL_NANOS) {
            return;
        }

        lastTickSampleNanos = now;
        lastObservedWorldConnected = worldConnected;
        lastObservedWithOtherPlayers = withOtherPlayers;
        synchronized (lock) {
            if (tracker != null) {
                tracker.sample(now, worldConnected, playerCount);
            }
        }
        if (stateChanged) {
            scheduler.execute(this::checkpointActiveSafely);
        }
    }

    public void stopCleanly() {
        // stopping is set first so that periodic active checkpoints and new flushes stop. The
        // in-flight flush is interrupted, which makes it abandon its batch if it has not sent yet.
        // The final snapshot is then written with the open marker cleared. One last flush gets up
        // to 2 seconds before both executors are shut down either way.
        if (enabled && !stopping) {
            stopping = true;
            Future<?> inFlight = currentFlush;
            if (inFlight != null) {
                inFlight.cancel(true);
            }
            checkpoint("ended_clean", true);
            Future<?> flush = networkExecutor.submit(this::flushBlocking);
            try {
                flush.get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                flush.cancel(true);
            } finally {
                shutdownExecutors();
            }
        } else {
            shutdownExecutors();
        }
    }

    /**
     * Callers hold lock. Recovers any unclean earlier session before creating the new tracker,
     * resets the throttle state to disconnected, and writes an initial active checkpoint. An
     * IOException turns telemetry off for this process without changing the saved flag.
     */
    private void startSession() {
        try {
            store.recoverUncleanSession();
            installationId = store.loadOrCreateInstallationId();
            ModInventory inventory = ModInventory.discover();
            Instant now = Instant.now();
            long nowNanos = System.nanoTime();
            tracker = new SessionTracker(
                    nowNanos,
                    now,
                    minecraftVersion,
                    fabricLoaderVersion,
                    launcherSessionId(),
                    inventory
            );
            lastTickSampleNanos = nowNanos;
            lastObservedWorldConnected = false;
            lastObservedWithOtherPlayers = false;
            checkpoint("active", false);
        } catch (IOException exception) {
            enabled = false;
            LOGGER.warn("CreativeMode telemetry could not initialize local state", exception);
        }
    }

    private void checkpointActiveSafely() {
        checkpoint("active", false);
    }

    private void checkpoint(String state, boolean clearOpenMarker) {
        synchronized (lock) {
            // Final states such as ended_clean still run while stopping; only active checkpoints
            // are dropped once telemetry is disabled or stopping.
            if (tracker == null || "active".equals(state) && (!enabled || stopping)) {
                return;
            }
            try {
                // Taking a snapshot also advances the tracker's totals and sequence, even when the
                // snapshot ends up not queued.
                TelemetrySnapshot snapshot = tracker.snapshot(System.nanoTime(), Instant.now(), state);
                // When closing, the snapshot is queued only if some world time accrued, and then
                // the open marker is cleared. Otherwise the open marker is rewritten each time,
                // and the snapshot is queued once world time exceeds zero. For example, a session
                // never spent in a world is only ever stored as the open marker.
                if (clearOpenMarker) {
                    if (snapshot.worldSeconds() > 0) {
                        store.writeQueued(snapshot);
                    }
                    store.clearOpen();
                } else {
                    store.writeOpen(snapshot);
                    if (snapshot.worldSeconds() > 0) {
                        store.writeQueued(snapshot);
                    }
                }
            } catch (IOException exception) {
                LOGGER.debug("Could not checkpoint CreativeMode telemetry", exception);
            }
        }
    }

    private void flushAsync() {
        if (!enabled || stopping) {
            return;
        }
        // Kept so that setEnabled and stopCleanly can cancel it.
        currentFlush = networkExecutor.submit(this::flushBlocking);
    }

    private void flushBlocking() {
        // A call that finds another flush running returns without waiting; the finally block
        // releases the flag on every path.
        if (!flushInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            String batchInstallationId;
            synchronized (lock) {
                if (!enabled || installationId == null) {
                    return;
                }
                batchInstallationId = installationId;
            }
            // Reading the queue and sending happen outside lock, so sampling and checkpoints are
            // not blocked by disk or network.
            List<TelemetryStore.QueuedSnapshot> queued = store.readQueue();
            if (queued.isEmpty()) {
                return;
            }

            TelemetryBatch batch = new TelemetryBatch(
                    1,
                    UUID.randomUUID().toString(),
                    new TelemetryBatch.Source("fabric", TelemetryConstants.VERSION),
                    new TelemetryBatch.Identity(batchInstallationId),
                    queued.stream().map(TelemetryStore.QueuedSnapshot::snapshot).toList()
            );
            synchronized (lock) {
                // Re-checked before sending: a disable, a new installation id, or a cancellation
                // while the queue was being read abandons the batch.
                if (
                        !enabled
                                || !batchInstallationId.equals(installationId)
                                || Thread.currentThread().isInterrupted()
                ) {
                    return;
                }
            }
            TelemetryHttpClient.DeliveryResult result = httpClient.send(endpoint(), GSON.toJson(batch));
            // Delivered and terminal results remove each sent item through deleteIfUnchanged;
            // retryable results keep the queue for the next flush.
            if (result.shouldDequeue()) {
                for (TelemetryStore.QueuedSnapshot item : queued) {
                    store.deleteIfUnchanged(item);
                }
            }
        } finally {
            flushInProgress.set(false);
        }
    }

    private String endpoint() {
        // A non-blank system property overrides the bundled endpoint.
        String override = System.getProperty("creativemode.telemetry.endpoint", "").trim();
        return override.isEmpty() ? TelemetryConstants.DEFAULT_ENDPOINT : override;
    }

    private static String launcherSessionId() {
        String value = System.getProperty("creativemode.launcherSessionId", "").trim();
        // A blank or absent property becomes null.
        return value.isEmpty() ? null : value;
    }

    private static Thread daemonThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void shutdownExecutors() {
        // shutdownNow interrupts running tasks and discards queued ones.
        scheduler.shutdownNow();
        networkExecutor.shutdownNow();
    }
}

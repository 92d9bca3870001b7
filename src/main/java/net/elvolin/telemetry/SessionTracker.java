/*
 * Accumulates per-session time spent in a world, split into solo time and time with other players,
 * and turns the totals into numbered snapshots. Each sample credits the time since the previous
 * sample to the state that previous sample recorded, then stores the new state. snapshot
 * re-samples with the stored state so the totals are current when read. Both methods are
 * synchronized, so calls from different threads run one at a time.
 */
package net.elvolin.telemetry;

import java.time.Instant;
import java.util.UUID;

final class SessionTracker {
    private final String sessionId;
    private final Instant startedAt;
    private final String minecraftVersion;
    private final String fabricLoaderVersion;
    private final String launcherSessionId;
    private final ModInventory inventory;

    private long lastSampleNanos;
    private boolean wasWorldConnected;
    private int previousPlayerCount;
    private long worldNanos;
    private long soloNanos;
    private long withOtherPlayersNanos;
    private int maxOtherPlayers;
    private long sequence;

    SessionTracker(
            long nowNanos,
            Instant now,
            String minecraftVersion,
            String fabricLoaderVersion,
            String launcherSessionId,
            ModInventory inventory
    ) {
        this(UUID.randomUUID().toString(), nowNanos, now, minecraftVersion,
                fabricLoaderVersion, launcherSessionId, inventory);
    }

    SessionTracker(
            String sessionId,
            long nowNanos,
            Instant now,
            String minecraftVersion,
            String fabricLoaderVersion,
            String launcherSessionId,
            ModInventory inventory
    ) {
        this.sessionId = sessionId;
        startedAt = now;
        this.minecraftVersion = minecraftVersion;
        this.fabricLoaderVersion = fabricLoaderVersion;
        this.launcherSessionId = launcherSessionId;
        this.inventory = inventory;
        // The first sample measures from construction; that interval is not credited, because
        // wasWorldConnected starts false.
        lastSampleNanos = nowNanos;
    }

    synchronized void sample(long nowNanos, boolean worldConnected, int playerCount) {
        // Clamped so that a timestamp older than the last sample adds nothing instead of
        // subtracting. Example: connected with 3 players at 0 s and sampled again at 2 s, this
        // adds 2 s to world time and to with-other-players time.
        long elapsedNanos = Math.max(0, nowNanos - lastSampleNanos);
        if (wasWorldConnected) {
            worldNanos += elapsedNanos;
            if (previousPlayerCount > 1) {
                withOtherPlayersNanos += elapsedNanos;
            } else {
                soloNanos += elapsedNanos;
            }
        }
        lastSampleNanos = nowNanos;
        wasWorldConnected = worldConnected;
        // A connected world counts at least the local player, so a count of 0 is stored as 1. A
        // disconnected sample stores 0, whose -1 other players never beats the running maximum,
        // which starts at 0.
        previousPlayerCount = worldConnected ? Math.max(1, playerCount) : 0;
        maxOtherPlayers = Math.max(maxOtherPlayers, previousPlayerCount - 1);
    }

    synchronized TelemetrySnapshot snapshot(long nowNanos, Instant now, String state) {
        // Sampling with the stored state credits the time since the last sample without changing
        // state; sequence then makes the first snapshot number 1.
        sample(nowNanos, wasWorldConnected, previousPlayerCount);
        sequence += 1;
        String capturedAt = now.toString();
        // finalizedAt is null only for the "active" state; every other state reuses the capture
        // time.
        return new TelemetrySnapshot(
                "session_snapshot",
                sessionId,
                sequence,
                state,
                startedAt.toString(),
                capturedAt,
                "active".equals(state) ? null : capturedAt,
                seconds(worldNanos),
                seconds(soloNanos),
                seconds(withOtherPlayersNanos),
                maxOtherPlayers,
                minecraftVersion,
                fabricLoaderVersion,
                launcherSessionId,
                inventory.creativeModeMods(),
                inventory.thirdPartyMods()
        );
    }

    /**
     * Truncates, so 2.9 billion nanoseconds reports 2 seconds.
     */
    private static long seconds(long nanoseconds) {
        return nanoseconds / 1_000_000_000L;
    }
}

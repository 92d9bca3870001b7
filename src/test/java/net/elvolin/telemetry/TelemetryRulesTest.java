/*
 * Checks the rules the end-to-end jobs rely on by calling the classes directly, with one nested
 * class for each class under test and a temporary folder playing the config folder. snapshot
 * builds a minimal active snapshot that serves as a fixture both here and in ModJobsTest.
 */
package net.elvolin.telemetry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the jobs rest on, grouped by the class that holds them. */
class TelemetryRulesTest {
    /**
     * One second in nanoseconds, the unit the tracker's sample and snapshot times use.
     */
    private static final long SECOND = 1_000_000_000L;

    @TempDir
    Path dir;

    /**
     * Sequence 1 and state active, with worldSeconds used for both the world and the solo total,
     * no time with others, no other players, and empty mod lists.
     */
    static TelemetrySnapshot snapshot(String sessionId, String capturedAt, long worldSeconds) {
        return new TelemetrySnapshot("session_snapshot", sessionId, 1, "active", capturedAt, capturedAt, null,
                worldSeconds, worldSeconds, 0, 0, "26.1", "0.18.0", null, List.of(), List.of());
    }

    @Nested
    class SessionTrackerRules {
        @Test
        void creditsEachIntervalToTheStateAtItsStartInWholeSeconds() {
            SessionTracker tracker = new SessionTracker(0, Instant.EPOCH, "26.1", "0.18.0", null,
                    new ModInventory(List.of(), List.of()));
            // Each sample gives the clock, whether the player is in a world, and the player count.
            // The samples are 3 players from 0 s, alone from 1.9 s, then a sample whose clock
            // reads 1 s, earlier than the previous one.
            tracker.sample(0, true, 3);
            tracker.sample(SECOND * 19 / 10, true, 1);
            tracker.sample(SECOND, true, 1);
            TelemetrySnapshot snapshot = tracker.snapshot(3 * SECOND, Instant.EPOCH, "active");
            // The expected values are 3 world seconds, 1 with others (the 1.9 s from 0 s cut to
            // whole seconds), 2 solo, and 3 - 1 = 2 other players at most.
            assertEquals(List.of(3L, 2L, 1L, 2), List.of(snapshot.worldSeconds(), snapshot.soloSeconds(),
                    snapshot.withOtherPlayersSeconds(), snapshot.maxOtherPlayers()));
        }
    }

    @Nested
    class HttpStatusRules {
        @Test
        void classifiesStatusBoundaries() {
            // In this map only 200 and 299 are delivered. Below 200, 300, 408, 429 and 500 are
            // retried, while 400 and 499 are terminal.
            Map<Integer, TelemetryHttpClient.DeliveryResult> expected = Map.ofEntries(
                    Map.entry(199, TelemetryHttpClient.DeliveryResult.RETRYABLE_FAILURE),
                    Map.entry(200, TelemetryHttpClient.DeliveryResult.DELIVERED),
                    Map.entry(299, TelemetryHttpClient.DeliveryResult.DELIVERED),
                    Map.entry(300, TelemetryHttpClient.DeliveryResult.RETRYABLE_FAILURE),
                    Map.entry(400, TelemetryHttpClient.DeliveryResult.TERMINAL_FAILURE),
                    Map.entry(408, TelemetryHttpClient.DeliveryResult.RETRYABLE_FAILURE),
                    Map.entry(429, TelemetryHttpClient.DeliveryResult.RETRYABLE_FAILURE),
                    Map.entry(499, TelemetryHttpClient.DeliveryResult.TERMINAL_FAILURE),
                    Map.entry(500, TelemetryHttpClient.DeliveryResult.RETRYABLE_FAILURE));
            expected.forEach((status, result) -> assertEquals(result, TelemetryHttpClient.classifyStatus(status),
                    "HTTP " + status));
        }
    }

    @Nested
    class SettingsFileRules {
        @Test
        void malformedFileDisablesWithoutRewrite() throws IOException {
            // Unparseable settings read as disabled, and the next line checks that the file was
            // not replaced with defaults.
            Files.writeString(dir.resolve("creativemode-telemetry.json"), "{enabled");
            assertFalse(new TelemetryConfigStore(dir).loadEnabled());
            assertEquals("{enabled", Files.readString(dir.resolve("creativemode-telemetry.json")));
        }

        @Test
        void disabledSettingPurgesLeftoversAtStart() throws IOException {
            // Sharing is saved as off before the service exists, so its start sees it disabled.
            new TelemetryConfigStore(dir).saveEnabled(false);
            TelemetryStore store = new TelemetryStore(dir);
            store.loadOrCreateInstallationId();
            store.writeOpen(snapshot("open", "2026-01-01T00:00:00Z", 1));
            store.writeQueued(snapshot("queued", "2026-01-01T00:00:00Z", 1));
            TelemetryService service = new TelemetryService(dir, "26.1", "0.18.0");
            service.start();
            service.stopCleanly();
            // Start and stop with sharing off remove the whole telemetry folder, including the id,
            // open session and queue entry written above.
            assertFalse(Files.exists(dir.resolve("creativemode-telemetry")));
        }
    }

    @Nested
    class QueueRules {
        private TelemetryStore store;
        private Path queue;

        @BeforeEach
        void createStore() {
            store = new TelemetryStore(dir);
            queue = dir.resolve("creativemode-telemetry/queue");
        }

        @Test
        void pruningDropsWeekOldEntriesThenTheOldestUntilOneMebibyte() throws IOException {
            Files.createDirectories(queue);
            Instant now = Instant.now();
            // This 10-byte entry is eight days old and is removed for age alone.
            queueFile("expired", 10, now.minus(Duration.ofDays(8)));
            queueFile("oldest", 400 * 1024, now.minusSeconds(30));
            queueFile("older", 400 * 1024, now.minusSeconds(20));
            queueFile("newer", 400 * 1024, now.minusSeconds(10));
            // Writing a new entry runs the pruning. The three 400 KiB files total 1,228,800 bytes,
            // over 1,048,576, so the oldest is dropped and 819,200 bytes plus the new entry
            // remain.
            store.writeQueued(snapshot("newest", now.toString(), 1));
            assertEquals(List.of("newer.json", "newest.json", "older.json"), queueNames());
        }

        @Test
        void unreadableEntriesAreDroppedAndOnlyUnchangedEntriesAreDeleted() throws IOException {
            store.writeQueued(snapshot("session", "2026-01-01T00:00:00Z", 1));
            Files.writeString(queue.resolve("garbage.json"), "{not json");
            // The unparseable garbage.json is deleted while reading, and only the valid entry is
            // returned.
            List<TelemetryStore.QueuedSnapshot> read = store.readQueue();
            assertEquals(1, read.size());
            assertEquals(List.of("session.json"), queueNames());

            store.writeQueued(snapshot("session", "2026-01-01T00:01:00Z", 2));
            // The file changed after read was taken, so that stale handle deletes nothing. Only a
            // fresh read in the next step can remove the entry.
            store.deleteIfUnchanged(read.get(0));
            assertEquals(List.of("session.json"), queueNames());
            store.deleteIfUnchanged(store.readQueue().get(0));
            assertEquals(List.of(), queueNames());
        }

        @Test
        void malformedOrZeroTimeOpenSessionIsDeletedWithoutQueueing() throws IOException {
            Path open = dir.resolve("creativemode-telemetry/open-session.json");
            // The two cases are truncated JSON and a valid snapshot with zero world seconds. Both
            // must vanish without reaching the queue.
            for (String content : List.of("{\"worldSeconds\": [", new com.google.gson.Gson().toJson(
                    snapshot("idle", "2026-01-01T00:00:00Z", 0)))) {
                AtomicFiles.writeString(open, content);
                store.recoverUncleanSession();
                assertFalse(Files.exists(open));
                assertTrue(store.readQueue().isEmpty());
            }
        }

        private void queueFile(String name, int size, Instant modified) throws IOException {
            // The content is zero bytes and cannot be parsed, so age and order can only come from
            // the modification time set next.
            Path path = Files.write(queue.resolve(name + ".json"), new byte[size]);
            Files.setLastModifiedTime(path, FileTime.from(modified));
        }

        private List<String> queueNames() throws IOException {
            try (Stream<Path> paths = Files.list(queue)) {
                return paths.map(path -> path.getFileName().toString()).sorted().toList();
            }
        }
    }

    @Nested
    class AtomicFilesRules {
        @Test
        void failedWriteLeavesTheOldFileAndNoTemporaryFile() throws IOException {
            Path settings = dir.resolve("settings.json");
            AtomicFiles.writeString(settings, "old");
            assertThrows(IOException.class, () -> AtomicFiles.writeString(settings, "\uD800"));
            assertEquals("old", Files.readString(settings));
            try (Stream<Path> files = Files.list(dir)) {
                // The settings file is the only file left, because the finally block removed the
                // temporary file.
                assertEquals(List.of(settings), files.toList());
            }
        }
    }
}

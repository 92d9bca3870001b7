/*
 * Keeps local telemetry state in files under a "creativemode-telemetry" folder of the config
 * directory: an installation id, one open-session JSON snapshot, and a queue folder of per-session
 * JSON snapshots. A running session is saved with writeOpen and removed with clearOpen. On a later
 * start, recoverUncleanSession turns a leftover open file into a queue entry marked
 * "inferred_unclean". readQueue returns entries sorted by capture time along with their raw JSON,
 * and deleteIfUnchanged removes an entry only if its file still holds that JSON. Each queue write
 * prunes the queue by age and total size, and purgeCollectedState removes everything.
 */
package net.elvolin.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Owns every local telemetry file.
final class TelemetryStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryConstants.MOD_ID);
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Queue files whose last-modified time is older than this are deleted on each prune.
     */
    private static final Duration MAX_QUEUE_AGE = Duration.ofDays(7);
    /**
     * Cap of 1 MiB on the combined size of queue files that survive the age pass.
     */
    private static final long MAX_QUEUE_BYTES = 1024L * 1024L;

    private final Path root;
    private final Path queueDirectory;
    private final Path installationPath;
    private final Path openSessionPath;

    TelemetryStore(Path configDirectory) {
        this.root = configDirectory.resolve("creativemode-telemetry");
        this.queueDirectory = root.resolve("queue");
        this.installationPath = root.resolve("installation-id");
        this.openSessionPath = root.resolve("open-session.json");
    }

    /**
     * Reuses the stored id when the file holds non-blank text; a missing or whitespace-only file
     * gets a new random UUID. The id is written with a trailing newline, which the trim on read
     * strips again.
     */
    synchronized String loadOrCreateInstallationId() throws IOException {
        if (Files.isRegularFile(installationPath)) {
            String existing = Files.readString(installationPath).trim();
            if (!existing.isEmpty()) {
                return existing;
            }
        }

        String installationId = UUID.randomUUID().toString();
        AtomicFiles.writeString(installationPath, installationId + '\n');
        return installationId;
    }

    synchronized void recoverUncleanSession() throws IOException {
        recoverUncleanSession(Instant.now());
    }

    /**
     * Taking the finalize time as a parameter lets callers fix it; the no-argument overload passes
     * the current time.
     */
    synchronized void recoverUncleanSession(Instant finalizedAt) throws IOException {
        if (!Files.isRegularFile(openSessionPath)) {
            return;
        }

        TelemetrySnapshot openSnapshot;
        // Gson reports malformed JSON as a RuntimeException, so the broken file is logged and
        // deleted rather than retried on every start. An IOException from reading still reaches
        // the caller.
        try {
            openSnapshot = GSON.fromJson(Files.readString(openSessionPath), TelemetrySnapshot.class);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not recover the previous CreativeMode telemetry session", exception);
            Files.deleteIfExists(openSessionPath);
            return;
        }

        // Gson yields null for empty content. A snapshot with no world time is dropped instead of
        // queued.
        if (openSnapshot == null || openSnapshot.worldSeconds() <= 0) {
            Files.deleteIfExists(openSessionPath);
            return;
        }

        TelemetrySnapshot recovered = openSnapshot;
        // The re-stamped snapshot is written back to the open file before queueing. If queueing
        // then fails, the next recovery finds the state already set, skips the re-stamp and keeps
        // the first finalize time.
        if (!"inferred_unclean".equals(openSnapshot.state())) {
            recovered = openSnapshot.withState(
                    "inferred_unclean",
                    finalizedAt.toString()
            );
            writeOpen(recovered);
        }
        writeQueued(recovered);
        // This runs only after the queue write succeeded, so a failed write leaves the open file
        // for another attempt.
        Files.delete(openSessionPath);
    }

    synchronized void writeOpen(TelemetrySnapshot snapshot) throws IOException {
        AtomicFiles.writeString(openSessionPath, GSON.toJson(snapshot) + '\n');
    }

    synchronized void clearOpen() throws IOException {
        Files.deleteIfExists(openSessionPath);
    }

    synchronized void writeQueued(TelemetrySnapshot snapshot) throws IOException {
        Files.createDirectories(queueDirectory);
        // The file is named by session id, so queueing the same session again overwrites its
        // earlier entry instead of adding a duplicate.
        AtomicFiles.writeString(queuePath(snapshot.sessionId()), GSON.toJson(snapshot) + '\n');
        pruneQueue();
    }

    /**
     * A missing folder gives an empty list. Entries that fail to read or parse are deleted. An
     * entry that parses to null is skipped but kept. A listing failure returns what was collected
     * up to that point.
     */
    synchronized List<QueuedSnapshot> readQueue() {
        if (!Files.isDirectory(queueDirectory)) {
            return List.of();
        }

        List<QueuedSnapshot> queued = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(queueDirectory, "*.json")) {
            for (Path path : paths) {
                try {
                    String json = Files.readString(path);
                    TelemetrySnapshot snapshot = GSON.fromJson(json, TelemetrySnapshot.class);
                    if (snapshot != null) {
                        queued.add(new QueuedSnapshot(path, json, snapshot));
                    }
                } catch (Exception exception) {
                    LOGGER.debug("Discarding unreadable telemetry queue entry", exception);
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException exception) {
            LOGGER.debug("Could not read CreativeMode telemetry queue", exception);
        }

        // Entries are ordered by capturedAt, earliest first, and returned as an unmodifiable copy.
        queued.sort(Comparator.comparing(entry -> entry.snapshot().capturedAt()));
        return List.copyOf(queued);
    }

    /**
     * Comparing against the JSON captured by readQueue leaves a file that was rewritten in the
     * meantime, such as the same session queued again, in place for a later send.
     */
    synchronized void deleteIfUnchanged(QueuedSnapshot queuedSnapshot) {
        try {
            if (Files.isRegularFile(queuedSnapshot.path())
                    && Files.readString(queuedSnapshot.path()).equals(queuedSnapshot.json())) {
                Files.delete(queuedSnapshot.path());
            }
        } catch (IOException exception) {
            LOGGER.debug("Could not remove sent telemetry queue entry", exception);
        }
    }

    /**
     * The queue tree goes first because the root folder can only be deleted once it is empty. An
     * IOException at any step is logged and skips the steps after it.
     */
    synchronized void purgeCollectedState() {
        deleteRecursively(queueDirectory);
        try {
            Files.deleteIfExists(openSessionPath);
            Files.deleteIfExists(installationPath);
            Files.deleteIfExists(root);
        } catch (IOException exception) {
            LOGGER.debug("Could not completely remove CreativeMode telemetry state", exception);
        }
    }

    private Path queuePath(String sessionId) {
        return queueDirectory.resolve(sessionId + ".json");
    }

    /**
     * Both passes walk one list sorted oldest-modified first. For example, fresh files of 600, 300
     * and 400 KiB total 1300 KiB, so the size pass deletes the 600 KiB file, leaving 700 KiB, and
     * stops.
     */
    private void pruneQueue() throws IOException {
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(queueDirectory, "*.json")) {
            for (Path path : stream) {
                paths.add(path);
            }
        }

        paths.sort(Comparator.comparingLong(this::lastModifiedMillis));
        Instant cutoff = Instant.now().minus(MAX_QUEUE_AGE);
        long totalBytes = 0;
        for (Path path : paths) {
            if (Instant.ofEpochMilli(lastModifiedMillis(path)).isBefore(cutoff)) {
                Files.deleteIfExists(path);
                continue;
            }
            totalBytes += Files.size(path);
        }

        // Drop the oldest entries until the queue fits the size limit.
        for (Path path : paths) {
            if (totalBytes <= MAX_QUEUE_BYTES) {
                break;
            }
            // This skips files the age pass already deleted, since their size was never added to
            // the total.
            if (Files.exists(path)) {
                long size = Files.size(path);
                Files.delete(path);
                totalBytes -= size;
            }
        }
    }

    /**
     * An unreadable time returns 0, which sorts first and falls before the age cutoff, so the age
     * pass deletes that file.
     */
    private long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0;
        }
    }

    private static void deleteRecursively(Path path) {
        if (!Files.exists(path)) {
            return;
        }

        // Reverse path order puts children before their parent, so each directory is empty by the
        // time it is deleted. A failure on one path is logged and the rest continue.
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder()).forEach(current -> {
                try {
                    Files.deleteIfExists(current);
                } catch (IOException exception) {
                    LOGGER.debug("Could not delete telemetry state path {}", current, exception);
                }
            });
        } catch (IOException exception) {
            LOGGER.debug("Could not enumerate CreativeMode telemetry state", exception);
        }
    }

    /**
     * The raw JSON is kept alongside the parsed snapshot so deleteIfUnchanged can compare file
     * contents.
     */
    record QueuedSnapshot(Path path, String json, TelemetrySnapshot snapshot) {
    }
}

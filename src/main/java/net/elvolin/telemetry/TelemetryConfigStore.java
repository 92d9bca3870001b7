/*
 * Persists a single enabled flag as pretty-printed JSON in creativemode-telemetry.json under the
 * given directory. Both methods are synchronized on the store, so a load and a save never
 * interleave.
 */
package net.elvolin.telemetry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TelemetryConfigStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryConstants.MOD_ID);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;

    TelemetryConfigStore(Path configDirectory) {
        path = configDirectory.resolve("creativemode-telemetry.json");
    }

    synchronized boolean loadEnabled() {
        if (!Files.isRegularFile(path)) {
            // With no file yet, the default true is written, and the result reflects whether that
            // write succeeded, so a failed write leaves telemetry off.
            return saveEnabled(true);
        }
        try {
            Settings settings = GSON.fromJson(Files.readString(path), Settings.class);
            // An empty file parses to null and counts as disabled; any read or parse failure also
            // counts as disabled.
            return settings != null && settings.enabled();
        } catch (Exception exception) {
            LOGGER.warn("Could not read CreativeMode telemetry settings; disabling telemetry", exception);
            return false;
        }
    }

    synchronized boolean saveEnabled(boolean enabled) {
        try {
            AtomicFiles.writeString(path, GSON.toJson(new Settings(enabled)) + "\n");
            return true;
        } catch (IOException exception) {
            LOGGER.warn("Could not save CreativeMode telemetry settings", exception);
            return false;
        }
    }

    private record Settings(boolean enabled) {
    }
}

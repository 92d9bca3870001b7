/*
 * Holds fixed ids, the metadata key and the scheduling intervals. The version and endpoint strings
 * come from a bundled properties resource read during class initialization. A missing resource, a
 * read error or a blank property throws IllegalStateException, so the class fails to initialize.
 */
package net.elvolin.telemetry;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

final class TelemetryConstants {
    /**
     * Must stay above VERSION and DEFAULT_ENDPOINT: static fields initialize in textual order, so
     * runtimeProperty would otherwise see null.
     */
    private static final Properties RUNTIME_PROPERTIES = loadRuntimeProperties();

    static final String MOD_ID = "creativemode_telemetry";
    static final String VERSION = runtimeProperty("version");
    static final String CREATIVE_MODE_METADATA_KEY = "creativemode:mod";
    static final String DEFAULT_ENDPOINT = runtimeProperty("endpoint");
    static final Duration CHECKPOINT_INTERVAL = Duration.ofSeconds(30);
    static final Duration FLUSH_INTERVAL = Duration.ofMinutes(5);

    private TelemetryConstants() {
    }

    private static Properties loadRuntimeProperties() {
        Properties properties = new Properties();
        try (InputStream stream = TelemetryConstants.class.getResourceAsStream(
                "/creativemode-telemetry.properties"
        )) {
            if (stream == null) {
                throw new IllegalStateException("Telemetry endpoint resource is missing");
            }
            properties.load(stream);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read telemetry endpoint resource", exception);
        }
        return properties;
    }

    private static String runtimeProperty(String name) {
        // Missing and whitespace-only values are both rejected; the trimmed value is what gets
        // returned.
        String value = RUNTIME_PROPERTIES.getProperty(name, "").trim();
        if (value.isEmpty()) {
            throw new IllegalStateException("Telemetry runtime property is empty: " + name);
        }
        return value;
    }
}

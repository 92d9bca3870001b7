/*
 * One upload payload: schema version, batch id, source type and version, installation id, and the
 * snapshots being sent.
 */
package net.elvolin.telemetry;

import java.util.List;

record TelemetryBatch(
        int schemaVersion,
        String batchId,
        TelemetryBatch.Source source,
        TelemetryBatch.Identity identity,
        List<TelemetrySnapshot> records
) {
    record Source(String type, String telemetryVersion) {
    }

    record Identity(String installationId) {
    }
}

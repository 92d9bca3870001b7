package net.elvolin.telemetry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Replaces a file in one step: the content goes to a temporary file in the same folder, which is
 * then moved over the target. A failed write leaves the old file as it was and no temporary file.
 */
final class AtomicFiles {
    private AtomicFiles() {
    }

    /**
     * Creates the missing parent folders first, since on a first run neither the config folder nor
     * the telemetry folder exists yet.
     */
    static void writeString(Path path, String content) throws IOException {
        Path directory = path.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // Same folder as the target, so that the atomic move stays on one file store.
        Path temporary = Files.createTempFile(directory, path.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, content);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(temporary);
        }
    }
}

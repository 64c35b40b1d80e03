package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The run's own temp folder, below the system temp folder. It is made when something is first
 * written into it, and clean-up deletes it with all it holds.
 */
public final class TempDirs {
    private static final Path TEMP_DIRECTORY =
            Paths.get(System.getProperty("java.io.tmpdir"), "lorlerix_" + UUID.randomUUID());

    public static Path tempDirectory() {
        return TEMP_DIRECTORY;
    }
}

package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class ResourceExtractor {

    public ToolLocator helper = ToolLocator.INSTANCE;

    /**
     * When the locator is enabled, extracts matching archive entries into projectPath/targetDir
     * and points the locator there; otherwise uses outputDir.
     */
    public final Path extractResources(final String projectPath, final LoggerQueueSingleton logger, final String resource, final String targetDir, final String outputDir, final Predicate<String> filter) {
        boolean status = ToolLocator.isEnabled();
        try {
            logger.log("should extract " + resource + " " + status + " from " + ToolLocator.getBaseDir().getCanonicalPath());
            Path toReturn;
            if (status) {
                Path zipExtractDir = Paths.get(projectPath, targetDir);
                // The shared locator's base directory changes here, so later lookups use the
                // extracted location.
                helper.baseDir = zipExtractDir;
                zipExtractDir.toFile().mkdirs();
                logger.log("should extract " + resource + " files in " + zipExtractDir);
                toReturn = Paths.get(ArchiveExtractor.extractMatching(ToolLocator.getBaseDir().getCanonicalPath(), filter, zipExtractDir).toString());
                logger.log("extracted " + resource + " files in " + toReturn + " exists: " + toReturn.toFile().exists());
            } else {
                toReturn = Paths.get(outputDir);
            }
            // Canonical form of the chosen directory is returned in both branches.
            return toReturn.toFile().getCanonicalFile().toPath();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}

/*
 * Returns the canonical directory holding a resource's files. When ToolLocator is enabled, it
 * points the locator's baseDir at projectPath/targetDir and creates that directory. It then
 * extracts there the entries that filter accepts from the archive at ToolLocator.getBaseDir() and
 * returns that path; otherwise it returns outputDir.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class ResourceExtractor {

    public ToolLocator toolLocator = ToolLocator.INSTANCE;

    public final Path extractResources(final String projectPath, final LoggerQueueSingleton logger, final String resource, final String targetDir, final String outputDir, final Predicate<String> filter) {
        boolean enabled = ToolLocator.isEnabled();
        try {
            logger.log("should extract " + resource + " " + enabled + " from " + ToolLocator.getBaseDir().getCanonicalPath());
            Path resourceDir;
            if (enabled) {
                Path zipExtractDir = Paths.get(projectPath, targetDir);
                // With the default field value this is the shared ToolLocator.INSTANCE that
                // JsAstParser reads to find its parser script.
                toolLocator.baseDir = zipExtractDir;
                zipExtractDir.toFile().mkdirs();
                logger.log("should extract " + resource + " files in " + zipExtractDir);
                resourceDir = Paths.get(ArchiveExtractor.extractMatching(ToolLocator.getBaseDir().getCanonicalPath(), filter, zipExtractDir).toString());
                logger.log("extracted " + resource + " files in " + resourceDir + " exists: " + resourceDir.toFile().exists());
            } else {
                resourceDir = Paths.get(outputDir);
            }
            return resourceDir.toFile().getCanonicalFile().toPath();
        } catch (Throwable t) {
            // Checked exceptions, such as those from getCanonicalPath, are rethrown unchanged but
            // undeclared.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}

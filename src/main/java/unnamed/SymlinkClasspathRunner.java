/*
 * A ClasspathJdepsRunner whose class path directory holds symbolic links to the class path
 * entries. createClasspathDir makes cp_symlinks beside dir, splits the class path on the platform
 * separator, and links each entry, by file name, to its absolute path. An existing name is kept,
 * so only one of two entries with the same file name gets a link. Any failure becomes a
 * RuntimeException.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class SymlinkClasspathRunner extends ClasspathJdepsRunner {
    public SymlinkClasspathRunner(final File dir, final LoggerQueueSingleton logger) {
        super(dir, logger);
    }

    @Override
    protected final File createClasspathDir(String classPath) {
        try {
            final File dir;
            dir = Paths.get(this.dir.getParent(), "cp_symlinks").toFile();
            AbstractUsageAnalysis.ensureDirectory(dir.getCanonicalPath());
            Set<File> files = Arrays.stream(classPath.split(File.pathSeparator)).map(File::new).collect(Collectors.toSet());
            for (File file : files) {
                Path linkPath = Paths.get(dir.getCanonicalPath(), file.getName());
                if (!linkPath.toFile().exists()) {
                    Files.createSymbolicLink(linkPath, file.toPath().toAbsolutePath());
                }
            }
            return dir;
        } catch (Exception ex) {
            throw new RuntimeException("Couldn't create class-paths directory with symlinks", ex);
        }
    }

    @Override
    public final File getDir() {
        return dir;
    }
}

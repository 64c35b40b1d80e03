/*
 * Unpacks an application archive into a temporary directory under workDir and finds every war and
 * jar inside it at any depth. Each one is run through CompoundJarFilter into its own randomly
 * numbered directory. The class files of every output the filter keeps are then moved into one
 * merged-classes directory inside the extraction directory, which extract returns with TRUE.
 * prepare simply runs extract again and discards its result.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class EarApplicationExtractor implements ApplicationExtractor {

    private final LoggerQueueSingleton logger;
    private final File applicationFile;
    private final Path workDir;
    private final ArchiveCallback callback;
    /**
     * Supplies the numbered output directory names, each in the range 1 to 1000000.
     */
    private Random random;

    /**
     * Negation of desiredAssertionStatus(), so the constructor's existence checks run only when
     * assertions are enabled.
     */
    private static boolean assertionsEnabled = !EarApplicationExtractor.class.desiredAssertionStatus();

    public EarApplicationExtractor(File applicationFile, Path workDir, ArchiveCallback callback) {
        this.logger = LoggerQueueSingleton.getInstance();
        this.random = new Random();
        // Checks that the archive exists and that workDir's parent directory exists.
        if (!assertionsEnabled && !applicationFile.exists()) {
            throw new AssertionError();
        } else if (!assertionsEnabled && !workDir.toFile().getParentFile().exists()) {
            throw new AssertionError();
        } else {
            this.applicationFile = applicationFile;
            this.workDir = workDir;
            this.callback = callback;
        }
    }

    @Override
    @SneakyThrows
    public final Pair<Path, Boolean> extract(Map<Path, String> sha1s) {

        String extractionPath;
        try {
            extractionPath = this.applicationFile.getCanonicalPath();
        } catch (IOException e) {
            // Failures in path resolution and extraction become DependencyExceptions that carry
            // only the path.
            throw new DependencyException("Could not find file " + this.applicationFile.toString());
        }

        Path extractDir;
        try {
            extractDir = ArchiveExtractor.extractToTempDir(extractionPath, this.workDir);
        } catch (IOException e) {
            throw new DependencyException("can not file file name:" + extractionPath);
        }

        // Both searches walk the whole extracted tree, so archives in subdirectories are found
        // too; the war output collection is the one that later gains the jar outputs.
        final List<Path> wars = findArchives(extractDir, "war");
        final List<Path> jars = findArchives(extractDir, "jar");
        final Collection<Path> mergeDirs = copyLibraryClasses(wars, sha1s);
        mergeDirs.addAll(copyLibraryClasses(jars, sha1s));

        // Fails, after logging EUA260, when the filter kept no output from any war or jar.
        if (mergeDirs.size() == 0) {
            this.logger.error(MessageCode.EUA260, "", "");
            throw new DependencyException("No class to be analyzed in application after removing all libraries classes");
        }

        Path workingDir = mergeClassFiles(mergeDirs, extractDir.toString());
        return new Pair(workingDir, Boolean.TRUE);
    }

    @Override
    public final void prepare(Map<Path, String> sha1s) {

        // Runs a full extraction again; the returned path and flag are discarded.
        this.extract(sha1s);
    }

    @SneakyThrows
    private Path mergeClassFiles(Collection<Path> sources, String extractDir) {
        // Every class from every source lands under extractDir/merged-classes, at its path
        // relative to its source.
        Path workingDir = Paths.get(extractDir, "merged-classes");

        for (Path source : sources) {
            try (Stream<Path> entries = Files.list(source)) {
                // Only a META-INF directly under each source is skipped; deeper META-INF
                // directories are walked like any other.
                for (Path topEntry : entries.filter(entry -> {
                    if (!entry.toFile().getName().equals("META-INF")) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList())) {
                    try (Stream<Path> files = Files.walk(topEntry)) {
                        // Paths are collected to a list before any move, so the tree is not
                        // changed while Files.walk is still reading it.
                        for (Path classFile : files.filter(path ->
                                Files.isRegularFile(path))
                                .filter(path -> ArchiveExtractor.getExtension(path
                                        .getFileName().toString()).equals("class"))
                                .collect(Collectors.toList())) {
                            String fullInnerJarPath;
                            // File.toURI ends an existing directory with a slash, so relativize
                            // gives the path inside the source; for example, source /w/42 and file
                            // /w/42/com/a/B.class give com/a/B.class.
                            fullInnerJarPath = source.
                                    toFile().toURI().relativize
                                    (classFile.toAbsolutePath().toUri()).getPath();
                            try {
                                Path resolvedInnerPath = Paths.get(workingDir.toString(), fullInnerJarPath);
                                resolvedInnerPath.getParent().toFile().mkdirs();
                                Files.move(classFile, resolvedInnerPath);
                            } catch (IOException e) {
                                // An existing target is skipped, so the first source moved wins
                                // and a later duplicate class stays where it was; any other
                                // failure logs EUA070 and throws.
                                if (!(e instanceof FileAlreadyExistsException)) {
                                    this.logger.error(MessageCode.EUA070, classFile.toString(), "");
                                    throw new DependencyException("Could not copy class files to target ");
                                }
                            }
                        }
                    } catch (IOException e) {
                        this.logger.error(MessageCode.EUA070, topEntry.toString(), "");
                        throw new DependencyException("Could not copy class files to target ");
                    }
                }
            } catch (IOException e) {
                this.logger.error(MessageCode.EUA070, source.toString(), "");
                throw new DependencyException("Could not copy class files to target ");
            }
        }
        // An empty merged directory is rejected.
        if(workingDir.toFile().list().length == 0){
            throw new DependencyException("Could not copy class files to target ");

        }
        return workingDir;
    }

    private Collection<Path> copyLibraryClasses(List<Path> wars, Map<Path, String> sha1s) {
        Collection<Path> paths = new ArrayList<>();
        for (Path war : wars) {
            // Each archive gets its own output directory under workDir, named by a random number.
            Path outputDir = Paths.get(this.workDir.toString(), String.valueOf(random.nextInt(1000000) + 1));
            // The filter runs with false here, unlike createAnalysisPath's true; only outputs
            // whose flag comes back true are kept.
            ApplicationExtractor extractor = new CompoundJarFilter(war.toFile(), outputDir, false, this.callback);
            Pair<Path, Boolean> warPathPair = extractor.extract(sha1s);
            if (warPathPair.second) {
                paths.add(warPathPair.first);
            }
        }
        return paths;
    }

    @SneakyThrows
    private static List<Path> findArchives(Path extractDir, String directory) {
        List<Path> wars;
        try (Stream<Path> files = Files.walk(extractDir)) {
            // Compares the extension of every walked path with the given string, for example
            // "war".
            wars = files.filter(p -> ArchiveExtractor
                    .getExtension(p.toFile().getName()).equals(directory)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new DependencyException("Could not find file " + extractDir);
        }
        return wars;
    }
}

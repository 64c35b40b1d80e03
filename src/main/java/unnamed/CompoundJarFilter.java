/*
 * Produces the directory of classes to analyse for an application archive, unpacking it under an
 * eua-compound-jar subdirectory of the given work directory. Both extract and prepare run
 * filterJars, and prepare forces unpacking. For war files and listed archive types, findNestedJars
 * keeps the archive's class entries that no other dependency contains, and it extracts the class
 * files of sha1-listed dependencies. The archive is then unpacked, limited to the kept entries
 * when any remain, if filtering is forced, sha1s are set, repacking is requested or entries
 * remain. Other non-js files are unpacked whole, js is refused, and the result comes back as a
 * path with an unpacked flag.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class CompoundJarFilter implements ApplicationExtractor {
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();


    private final File jarFile;
    private Path workDir;
    private boolean forceRepack;
    private ArchiveCallback settings;
    private boolean extracted;

    /**
     * Fixed subdirectory name; the constructor makes workDir point at it, so every extraction by
     * an instance lands there.
     */
    private String workDirName = "eua-compound-jar";

    public CompoundJarFilter(File jarFile, Path workDir, boolean forceRepack, ArchiveCallback settings) {
        this(jarFile, workDir);
        this.forceRepack = forceRepack;
        this.settings = settings;
        this.extracted = false;
    }

    /**
     * The asserts run only when the JVM has assertions enabled; workDir is replaced by its
     * eua-compound-jar child.
     */
    private CompoundJarFilter(File jarFile, Path workDir) {
        assert jarFile.exists();
        assert workDir.toFile().getParentFile().exists();
        this.jarFile = jarFile;
        this.workDir = Paths.get(workDir.toString(), workDirName);
    }

    @Override
    public final Pair<Path,Boolean> extract(Map<Path, String> dependencies) {
        // Filtering is not forced, so the archive's own path can come back unchanged when nothing
        // triggers unpacking.
        return filterJars(dependencies,false);

    }

    @SneakyThrows
    private Pair<Path,Boolean> filterJars(Map<Path, String> dependencies, boolean forceFiltering) {
        Pair<String,Boolean> ret;
        try {
            String jarPath = jarFile.getCanonicalPath();
            boolean unpacked = false;
            // A jarFile that is not a regular file, such as a directory, skips all unpacking and
            // returns its canonical path with false.
            if (Files.isRegularFile(jarFile.toPath())) {
                String ext = ArchiveExtractor.getExtension(jarPath);
                if (ext.equals("war") || ArchiveExtractor.archiveExtensions.contains(ext)) {
                    Pair<Collection<String>, Boolean> nestedJars = findNestedJars(dependencies);
                    // nestedJars.second is true exactly when entries remain, and the BOOT-INF test
                    // only looks at those same remaining names, so nested means entries remain.
                    boolean nested = nestedJars.second || nestedJars.first.stream()
                            .anyMatch(f -> f.startsWith("BOOT-INF/classes/"));
                    // Inside this branch ext is already war or a listed archive extension, so the
                    // last two clauses reduce to nested alone.
                    if (forceFiltering
                            || (settings != null && !settings.sha1s.isEmpty())
                            || (forceRepack)
                            || (nested && ArchiveExtractor.archiveExtensions.contains(ext))
                            || (nested && ext.equals("war"))) {
                        jarPath = unpack(jarPath, nestedJars.first).toString();
                        unpacked = true;
                        if (ext.equals("war")) {
                            // For a war, the caller gets the unpacked WEB-INF/classes/ directory
                            // instead of the unpack root.
                            jarPath = Paths.get(jarPath, "WEB-INF/classes/").toAbsolutePath().toString();
                        }
                    }
                } else if (!ext.equals("js")) {
                    // Other non-js files are unpacked in full, yet the returned flag stays false.
                    jarPath = unpack(jarPath, null).toString();
                } else {
                    throw new DependencyException("Could not handle java extension " + ext);
                }

            }
                ret = new Pair<>(jarPath, unpacked);
                Path unpackedClasses = Paths.get(ret.first);
                assert unpackedClasses.toFile().exists();
                return new Pair<>(unpackedClasses, ret.second);
        } catch (Exception e) {
                logger.error(MessageCode.EUA170, "", "CompoundJarFilter, files could not be retrieved from jar");
                throw new DependencyException("files could not be retrieved from jar", e);
        }
    }


    @Override
    public final void prepare(Map<Path, String> dependencies) {
        // The returned path is discarded; only the forced unpacking and its side effects remain.
        filterJars(dependencies, true);
    }


    /**
     * Unpack the jar into the work directory.
     */
    @SneakyThrows
    private Path unpack(String path, Collection<String> nestedJars) throws IOException {
        Path filteredFile;
        try {
            // With no names to select, the whole archive is extracted and returned at once, which
            // skips the BOOT-INF relocation below.
            if (nestedJars == null || nestedJars.size() == 0) {
                return ArchiveExtractor.extractMatching(Paths.get("", path).toString(), ArchiveExtractor.acceptAll(), workDir);
            }
            // Only entries whose full names are among the remaining values are extracted, for
            // example "BOOT-INF/classes/com/a/B.class".
            filteredFile = ArchiveExtractor.extractMatching(path, nestedJars::contains, workDir);
        } catch (IOException e) {
            throw new DependencyException("could not decompress files");
        }
        // move the content of BOOT-INF/classes/ up into the work directory
        Path temp = Paths.get(workDir.toString(), "BOOT-INF/classes/");
        if (temp.toFile().exists() && temp.toFile().isDirectory()) {
            // workDir/BOOT-INF/classes/com becomes workDir/com, so class paths start at the
            // package root.
            Arrays.stream(temp.toFile().listFiles()).forEach(f -> {
                FileCleaner.copy(f, Paths.get(workDir.toString(), f.getName()).toFile());
                FileCleaner.delete(f);
            });
            FileCleaner.deleteDirectory(temp.toFile());
        }
        return filteredFile;
    }

    /**
     * Find the classes of the given jar that are not contained in any of the dependencies.
     *
     * @param dependencies dependencies map: Path + type
     * @return entry names of those classes, and whether there are any
     */
    private Pair<Collection<String>, Boolean> findNestedJars(Map<Path, String> dependencies) throws IOException {
        // Starts from every class of the archive, keyed by dotted name, and each other dependency
        // removes the names it also contains.
        Map<String, String> mainMap = listClassesWithoutPackage(jarFile.toString());
        Map<String, String> merged = new HashMap<>(mainMap);

        for (Map.Entry<Path, String> dependency : dependencies.entrySet()) {
            try {
                // the jar itself, when it is among the dependencies, removes nothing
                if (!Files.isSameFile(dependency.getKey(), jarFile.toPath())) {
                    // Once nothing remains, removal is skipped, but sha1-listed dependencies are
                    // still extracted.
                    if (merged.isEmpty() == false) {
                        removeJars(merged, dependency);
                    }

                    // search for source in all listed jars
                    if (settings != null && settings.sha1s.contains(dependency.getValue())) {
                        // Class files of dependencies whose value is among the callback's sha1s
                        // are written into the work directory and recorded in ArchiveExtractor's
                        // static set.
                        ArchiveExtractor.extractMatchingAndRecord(dependency.getKey().toString(), s -> s.endsWith(".class"), workDir);
                    }

                }
            } catch (Exception ex) {
                // log and continue
                logger.error(MessageCode.EUA010, dependency.toString(), "");
            }
        }
        // The values are entry names, not class names, so unpack can select entries with them
        // directly; the flag is true when any remain.
        return merged.size() == 0
                ? new Pair<>(merged.values(), false)
                : new Pair<>(merged.values(), true);
    }

    private void removeJars(Map<String, String> merged, Map.Entry<Path, String> dependency) throws IOException {
        Map<String, String> depMap = listClassesWithoutPackage(dependency.getKey().toString());
        // Iterates the dependency's keys and removes from merged, so the map being iterated is
        // never the one modified.
        Set<String> keysCopy = depMap.keySet();
        for (String key : keysCopy) {
            if (merged.containsKey(key)) {
                merged.remove(key);
            }
        }
    }

    /**
     * Map the class names found in an archive to their entry names.
     *
     * @param path archive path
     * @return class names mapped to entry names
     */
    private static Map<String, String> listClassesWithoutPackage(String path) throws IOException {
        String ext = ArchiveExtractor.getExtension(path);
        Map<String, String> entries = new HashMap<>();
        // Listed archive types are read from the root, anything else (such as a war) only under
        // WEB-INF/classes/. With the empty prefix, a class under BOOT-INF/classes/ keys as
        // "BOOT-INF.classes.com.a.B", which never equals a dependency's "com.a.B", so it stays in
        // the result.
        if (ArchiveExtractor.archiveExtensions.contains(ext)) {
            entries.putAll(readClassEntries(path, ""));
        } else {
            entries.putAll(readClassEntries(path, "WEB-INF/classes/"));
        }
        return entries;
    }


    private static Map<String, String> readClassEntries(String jarPath, String prefixedPath) throws IOException {
        Map<String, String> classNames = new HashMap<>();
        // Read as a zip stream whatever the extension; a later entry with the same class name
        // overwrites an earlier one.
        try (ZipInputStream zipFile = new ZipInputStream(new FileInputStream(jarPath))) {
            for (ZipEntry e = zipFile.getNextEntry(); e != null; e = zipFile.getNextEntry()) {
                if (!e.isDirectory()) {
                    Map<String, String> classesMap = readClassEntry(prefixedPath, e);
                    classNames.putAll(classesMap);
                }
            }
        }
        return classNames;
    }

    private static Map<String, String> readClassEntry(String prefix, ZipEntry entry) {
        String className;
        Map<String, String> tempNames = new HashMap<>();
        // The prefix "WEB-INF/classes/" and the entry "WEB-INF/classes/com/a/B.class" give
        // "com.a.B" mapped to the full entry name; entries outside the prefix or not ending in
        // .class give an empty map.
        if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".class")) {
            className = entry.getName().replace(prefix, "").replace('/', '.');
            className = className.substring(0, className.length() - ".class".length());
            tempNames.put(className, entry.getName());
        }
        return tempNames;
    }
}

/*
 * Extracts zip-format archives (jar, zip, war and anything else not named tar), tar and
 * gzip-compressed tar archives into a directory, keeping only entries a name predicate accepts.
 * Each public entry point goes through extractEntries, which picks tar or zip handling by the
 * file-name suffix. Both paths write through writeStream, which refuses any entry whose normalized
 * target falls outside the output directory. Zip entries are filtered before they are written,
 * while tar entries are all written first and the rejected ones deleted afterwards. Accepted names
 * can be recorded as dotted class names in a static set that this code only adds to and that
 * getExtractedFiles exposes directly.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public final class ArchiveExtractor {


    /**
     * Lowercase suffixes that callers compare with getExtension results; "war" is not among them,
     * and CompoundJarFilter tests it separately.
     */
    final static List<String> archiveExtensions = Arrays.asList("jar", "zip", "tar", "tar.gz");
    /**
     * Dotted names of accepted entries, added only when fillUpSet is true; being static, it
     * gathers names from every recording call into one set.
     */
    private static Set<String> extractedFiles = new HashSet<>();
    /**
     * Unzip, untar or decompress a given archive.
     *
     * @param inputZipFile archive to decompress
     * @param accept       file accept condition
     * @param outputDir    output directory
     * @return output directory with decompressed files
     */
    private static Path extractEntries(String inputZipFile, Predicate<String> accept, Path outputDir, String outDir, boolean fillUpSet) throws IOException {
        // For outDir "" this yields the canonical output directory itself; extractToTempDir passes
        // "unzipped" to get a subdirectory of it.
        Path outDirPath = Paths.get(outputDir.toFile().getCanonicalPath(), outDir);
        // Case-sensitive suffix test on the raw name: anything not ending in tar.gz or tar,
        // including jar, zip and war, is opened as a zip file.
        if (inputZipFile.endsWith("tar.gz")) {
            extractTarEntries(inputZipFile, outDirPath, true, accept, outDir, fillUpSet);
        } else if (inputZipFile.endsWith("tar")) {
            extractTarEntries(inputZipFile, outDirPath, false, accept, outDir, fillUpSet);
        } else {
            try (ZipFile zipFile = new ZipFile(inputZipFile)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    // Each entry's stream is opened and closed even for directories and rejected
                    // names; only accepted non-directory entries are copied.
                    try (InputStream stream = zipFile.getInputStream(zipEntry);) {
                        if (!zipEntry.isDirectory() && accept.test(zipEntry.getName())) {
                            String className = toClassName(zipEntry.getName());
                            if (fillUpSet)
                                extractedFiles.add(className);
                            writeStream(stream, zipEntry.getName(), outDirPath, outDir);
                        }
                    }
                }
            }
        }
        return outDirPath;
    }

    private static void extractTarEntries(String inputZipFile, Path outDirPath, boolean gzipped, Predicate<String> accept, String outDir, boolean fillUpSet) throws IOException {
        File outputFolder = outDirPath.toFile();
        outputFolder.mkdirs();

        InputStream file = Files.newInputStream(Paths.get(inputZipFile));
        try (TarArchiveInputStream tar = new TarArchiveInputStream(gzipped ? new GzipCompressorInputStream(file) : file)) {
            // Every file entry is written whether accepted or not; writeStream reads from tar,
            // which supplies only the current entry's bytes.
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                if (entry.isFile()) {
                    writeStream(tar, entry.getName(), outDirPath, outDir);
                }
            }
        }
        // drop the extracted files that are not accepted, tested by their names in the archive
        try (Stream<Path> files = Files.walk(outDirPath)) {
            // The walk covers every regular file under outDirPath, including any left there before
            // this call, and names each one by its path relative to outDirPath with the platform
            // separator, so backslashed names reach toClassName, which turns them into dots.
            files.filter(f -> Files.isRegularFile(f)).forEach(path -> {
                String name = outDirPath.relativize(path).toString();
                if (accept.test(name)) {
                    if (fillUpSet) {
                        extractedFiles.add(toClassName(name));
                    }
                } else {
                    path.toFile().delete();
                }
            });
        }
    }

    private static String toClassName(String name) {
        // Keeps the text before the first ".class": "com/a/B.class" becomes "com/a/B" and then
        // "com.a.B", while a non-class name such as "META-INF/x.txt" becomes "META-INF.x.txt".
        String className = name.split("\\.class")[0];
        try {
            className = className.replaceAll("\\\\", ".");
        } catch (Exception e) {
        }
        try {
            className = className.replaceAll("/", ".");
        } catch (Exception e) {
        }
        return className;
    }

    public static Set<String> getExtractedFiles() {
        // Returns the static set itself, not a copy.
        return extractedFiles;
    }

    static Predicate<String> acceptAll() {
        return p -> true;
    }

    public static String getExtension(String path) {
        // Lowercased so that, for example, "JAR" matches the "jar" entry of archiveExtensions.
        return FileNames.extensionOf(path).toLowerCase();
    }

    /**
     * Decompress the archive into the "unzipped" directory.
     *
     * @param inputZipFile archive to decompress
     * @return Path, to directory with decompressed files
     */
    static Path extractToTempDir(String inputZipFile, Path temporaryPath) throws IOException {
        return extractEntries(inputZipFile, p -> true, temporaryPath, "unzipped", false);
    }

    private static void writeStream(InputStream stream, String path, Path outDirPath, String outDir) throws IOException {
        byte[] buf = new byte[1024];
        int n = 0;
        // Both paths are normalized so ".." segments are resolved before the prefix check: with
        // base /out, the entry "../etc/x" gives /etc/x, which does not start with /out and is
        // refused.
        Path baseDir = outDirPath.toAbsolutePath().normalize();
        Path target = Paths.get(outDirPath.toString(), path).toAbsolutePath().normalize();
        if (!target.startsWith(baseDir)) {
            throw new IOException("Archive entry is outside of the target directory: " + path);
        }
        File zipFile = target.toFile();
        // Creates missing parent directories for nested entry names; createNewFile leaves an
        // existing file in place, and FileOutputStream then truncates and overwrites it.
        zipFile.getParentFile().mkdirs();

        zipFile.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(zipFile)) {
            // read returns -1 at end of stream, which ends the loop.
            while ((n = stream.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        }
    }

    /**
     * Extract all paths that match given patterns.
     *
     * @param inputZipFile archive to decompress
     * @param accept       file accept condition
     * @param outputDir    output directory
     * @return output directory with the matched files
     */
    public static Path extractMatching(String inputZipFile, Predicate<String> accept,
                                       Path outputDir) throws IOException {
        return extractEntries(inputZipFile, accept, outputDir, "", false);
    }

    public static Path extractMatchingAndRecord(String inputZipFile, Predicate<String> accept,
                                                Path outputDir) throws IOException {
        // Same as extractMatching, but each accepted entry's dotted name is also added to the
        // static set.
        return extractEntries(inputZipFile, accept, outputDir, "", true);
    }

}

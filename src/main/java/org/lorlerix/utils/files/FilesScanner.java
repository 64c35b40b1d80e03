/*
 * Walks a folder tree and keeps the regular files whose path relative to the root matches at least
 * one include glob and no exclude glob. The results are returned sorted, either as absolute paths
 * or, through the second entry point, as paths relative to the root. Matching always runs on
 * relative paths, and when case is ignored both the paths and the globs are lowercased.
 */
package org.lorlerix.utils.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists the files of a folder that match ant-style include globs and no exclude glob.
 */
public class FilesScanner {

    public String[] getDirectoryContentWithAbsolutePath(String dir, String[] includes, String[] excludes,
                                                        boolean caseSensitive, boolean followSymlinks) {
        Path root = Paths.get(dir).toAbsolutePath().normalize();
        // With no include globs nothing can match, so the result is empty; with no exclude globs
        // nothing is dropped.
        List<PathMatcher> included = matchers(includes, caseSensitive);
        List<PathMatcher> excluded = matchers(excludes, caseSensitive);
        // Without FOLLOW_LINKS, linked folders are not entered; the walk stream holds open
        // directory handles, so it is closed by try-with-resources.
        FileVisitOption[] options = followSymlinks ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0];
        try (Stream<Path> files = Files.walk(root, options)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> {
                        // E.g. root "/r" and file "/r/lib/A.jar" give "lib/A.jar", or "lib/a.jar"
                        // when case is ignored.
                        Path relative = relative(root, file, caseSensitive);
                        return matchesAny(included, relative) && !matchesAny(excluded, relative);
                    })
                    .map(Path::toString)
                    .sorted()
                    .toArray(String[]::new);
        } catch (IOException e) {
            // An IOException while opening the walk, such as a missing dir, is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static Path relative(Path root, Path file, boolean caseSensitive) {
        String relative = root.relativize(file).toString();
        return Paths.get(caseSensitive ? relative : relative.toLowerCase(Locale.ROOT));
    }

    private static boolean matchesAny(List<PathMatcher> matchers, Path relative) {
        return matchers.stream().anyMatch(matcher -> matcher.matches(relative));
    }

    // An ant glob's leading "**/" also matches no folder, so each such glob gets a second
    // matcher without it.
    private static List<PathMatcher> matchers(String[] globs, boolean caseSensitive) {
        return Arrays.stream(globs)
                .map(glob -> caseSensitive ? glob : glob.toLowerCase(Locale.ROOT))
                .flatMap(glob -> glob.startsWith("**/") ? Stream.of(glob, glob.substring(3)) : Stream.of(glob))
                .map(glob -> FileSystems.getDefault().getPathMatcher("glob:" + glob))
                .collect(Collectors.toList());
    }

    /**
     * The matching files of dir as paths relative to it. Of the flags after caseSensitive only the
     * first (follow symbolic links) has an effect here.
     */
    public String[] getDirectoryContentByFileWalker(String dir, String[] includes, String[] excludes, boolean caseSensitive,
                                                    boolean followSymlinks, boolean otherFlag, boolean anotherFlag) {
        Path root = Paths.get(dir).toAbsolutePath().normalize();
        // Relativizing against the same normalized root turns each absolute path back into a
        // relative one, e.g. "/r/lib/a.jar" becomes "lib/a.jar", while keeping the sorted order.
        return Arrays.stream(getDirectoryContentWithAbsolutePath(dir, includes, excludes, caseSensitive, followSymlinks))
                .map(file -> root.relativize(Paths.get(file)).toString())
                .toArray(String[]::new);
    }
}

/*
 * Offers path, copying and search helpers for dependency analysis, some static and some tied to
 * per-instance caches. findFilesContaining walks a directory tree and remembers both file contents
 * and earlier search answers, so repeated searches on one instance read each file once. The
 * dependency helpers walk DependencyInfo trees recursively: groupBySha1 collects every node by its
 * sha1, while mapPathsToParents records each system path with the chain of ancestor paths leading
 * to it and refills dependenciesByArtifactId as it goes.
 */
package lorlerix.analysis.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.Pair;

public class Utils {
    /**
     * Keyed by canonical path, so one file reached through different paths is read once; contents
     * are never refreshed, so later edits on disk are not seen.
     */
    private Map<String, String> fileContents;
    /**
     * Maps a path string, as produced by the walk, to the stored answer for each text searched so
     * far.
     */
    private Map<String, Map<String, Boolean>> searchCache;

    public Map<String, DependencyInfo> dependenciesByArtifactId;
    public Map<Set<String>, Pair<Set<String>, Map<String, Set<String>>>> cachedResults;


    public Utils() {
        this.fileContents = new HashMap<>();
        this.cachedResults = new HashMap<>();
        this.searchCache = new HashMap<>();
        this.dependenciesByArtifactId = new HashMap<>();
    }

    /**
     * An IOException from canonicalization is rethrown unchanged but undeclared, through
     * sneakyThrow.
     */
    public static File toCanonicalFile(String filePath) {
        try {
            return new File(filePath).getCanonicalFile();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deep copies by a Gson round-trip: each dependency is serialized to JSON and parsed into a
     * new DependencyInfo, so only fields Gson serializes carry over.
     */
    public static List<DependencyInfo> copyDependencies(Collection<DependencyInfo> dependencies) {
        Gson gson = new Gson();

        List<DependencyInfo> copied = new LinkedList<>();
        for (DependencyInfo dep : dependencies) {
            copied.add(gson.fromJson(gson.toJson(dep), DependencyInfo.class));
        }

        return copied;
    }

    public final Set<String> findFilesContaining(String directory, String text) {
        HashSet<String> results = new HashSet<>();
        try (Stream<Path> paths = Files.walk(Paths.get(directory))) {
            // Sequential: the forEach updates plain HashMaps and HashSets.
            paths
                .filter((Path path) -> Files.isRegularFile(path))
                .forEach((Path filePath) -> {
                    // Taken when this path has no stored answer for this text; the else branch
                    // reuses the stored answer instead.
                    if (!searchCache.containsKey(filePath.toString()) || !searchCache.get(filePath.toString()).containsKey(text)) {
                        try {
                            String canonicalFilePath = filePath.toFile().getCanonicalPath();
                            if (!fileContents.containsKey(canonicalFilePath)) {
                                // Lines are rejoined with the platform separator, so text spanning
                                // lines must use that separator to match; a read failure is
                                // printed and skips the file without storing an answer, so a later
                                // call tries again.
                                fileContents.put(canonicalFilePath, String.join(System.lineSeparator(), Files.readAllLines(filePath)));
                            }

                            String fileContent = fileContents.get(canonicalFilePath);

                            if (!searchCache.containsKey(filePath.toString())) {
                                searchCache.put(filePath.toString(), new HashMap<>());
                            }

                            // A plain substring test: text is matched literally, not as a
                            // pattern.
                            if (fileContent.contains(text)) {
                                results.add(filePath.toString());
                                searchCache.get(filePath.toString()).put(text, true);
                            } else {
                                searchCache.get(filePath.toString()).put(text, false);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (searchCache.get(filePath.toString()).get(text)) {
                        results.add(filePath.toString());
                    }
                });
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return results;
    }

    /**
     * Example: keys /a and /a/b give "/a:/a/b:" where the separator is ':', each entry ending in
     * the separator; order follows the map's key iteration.
     */
    public static String buildPathString(Map<String, List<String>> parentPathsByModule) {
        StringBuilder modulePathBuilder = new StringBuilder();
        parentPathsByModule.keySet().forEach((modulePath) -> {
            File moduleFile = new File(modulePath);
            // Skips a path already present as a whole entry, so only an exact duplicate is dropped.
            if (!(File.pathSeparatorChar + modulePathBuilder.toString()).contains(File.pathSeparatorChar + moduleFile.getAbsolutePath() + File.pathSeparatorChar)) {
                modulePathBuilder.append(moduleFile.getAbsolutePath() + File.pathSeparatorChar);
            }
        });

        String pathString = modulePathBuilder.toString();
        // Backslashes become forward slashes, so a Windows key C:\m yields "C:/m;".
        if (pathString.contains("\\")) {
            pathString = pathString.replace("\\", "/");
        }

        return pathString;
    }

    public final Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> allDependencies = new HashMap<>();
        collectBySha1(dependencies, allDependencies);

        return allDependencies;
    }

    /**
     * Adds every node, children included, under its sha1, creating the list on first sight; a
     * dependency appearing at several places in the tree is added once per place.
     */
    private void collectBySha1(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> results) {
        for (DependencyInfo dependency : dependencies) {
            if (!results.containsKey(dependency.getSha1())) {
                results.put(dependency.getSha1(), new LinkedList<>());
            }

            results.get(dependency.getSha1()).add(dependency);
            collectBySha1(dependency.getChildren(), results);
        }
    }

    public final Map<String, List<String>> mapPathsToParents(Collection<DependencyInfo> dependencies) {
        // Reset on each call, so the artifact map reflects only the latest tree.
        dependenciesByArtifactId = new HashMap<>();
        Map<String, List<String>> knownPaths = new HashMap<>();
        walkDependencyTree(new LinkedList<>(), new HashSet<>(), dependencies, knownPaths);

        return knownPaths;
    }

    /**
     * parentPaths acts as a stack of ancestor system paths, and each recorded entry gets its own
     * copy of it. Example: A(/a) -> B(/b) -> C(/c) records /a -> [], /b -> [/a], /c -> [/a, /b].
     */
    private void walkDependencyTree(List<String> parentPaths, Collection<DependencyInfo> previouslyVisited, Collection<DependencyInfo> infoList, Map<String, List<String>> result) {
        if (infoList.size() == 0) {
            return;
        }

        // Marking the whole level visited before the loop means a node listed at this level is not
        // descended into again as another node's child; any child already seen is skipped, so a
        // shared dependency keeps the ancestors of the first route that reached it.
        previouslyVisited.addAll(infoList);
        for (DependencyInfo info : infoList) {
            if (info.getSystemPath() != null && !"".equals(info.getSystemPath())) {
                // Only nodes with a non-empty system path are recorded; a later node with the same
                // path replaces the earlier entry.
                result.put(info.getSystemPath(), new LinkedList<>(parentPaths));
                if (info.getArtifactId() != null) {
                    dependenciesByArtifactId.put(info.getArtifactId(), info);
                }
            }

            for (DependencyInfo child : info.getChildren()) {
                if (!previouslyVisited.contains(child)) {
                    // The parent's path is pushed even when null or empty, and popped after the
                    // child's subtree so each sibling sees the same stack.
                    parentPaths.add(info.getSystemPath());
                    walkDependencyTree(parentPaths, previouslyVisited, Collections.singleton(child), result);
                    parentPaths.remove(parentPaths.size() - 1);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the erased cast lets the checked
        // exception escape unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(e) to end the branch.
        throw (T) thrown;
    }

}

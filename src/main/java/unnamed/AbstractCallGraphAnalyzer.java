/*
 * Finds call paths from a project's entry code into a library's vulnerable elements and turns them
 * into reported traces. analyzeProject must run first, because it stores the inputs and path
 * mapping that checkVulnerability later reads. For one entry, checkVulnerability has
 * buildCallGraph parse the entry file and build a call graph once per candidate file set, skipping
 * sets close to earlier failures. buildResult then walks each type's reachable targets, matches
 * them against the parsed vulnerable elements, and converts each found path into a trace of scope,
 * name, file and line. Subclasses supply the language-specific builder, entry path resolution,
 * type collection and element parsing.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Position;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public abstract class AbstractCallGraphAnalyzer implements VulnerabilityAnalyzer {
    protected LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private ProgressListener progressReporter;
    private boolean lineMode;
    protected String entryPath;
    protected AbstractArParser fileParser;
    protected String importsPath;
    protected Set<File> sourceFiles;
    /**
     * Keyed by vulnerable element, then by entry; each inner set is one candidate group of files
     * (a rough path) that a call graph is built over.
     */
    private Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> callGraphInputs;
    private int totalSteps;
    private Path workDir;
    protected Map<String, String> pathMapping;
    /**
     * Keyed by entry; each set is a group of files whose build failed before, compared against new
     * groups in isSimilarToFailed.
     */
    private Map<String, Set<Set<String>>> failedFileSets;
    private DependencyPathRelativizer pathResolver;

    @Override
    public void analyzeProject(ProgressListener progressReporter, boolean lineMode, String entryPath, Map<AnalysisLibVulnerableElement,
            Map<String, Set<Set<String>>>> callGraphInputs, AbstractArParser fileParser,
                               String importsPath, Set<File> sourceFiles, int totalSteps, Path workDir,
                               Map<String, Set<Set<String>>> failedSets, DependencyPathRelativizer pathResolver) {
        // Read before the other fields are set, so it depends on importsPath alone.
        this.pathMapping = VulnerabilityAnalyzerUtils.readJsonMap(importsPath);
        this.progressReporter = progressReporter;
        this.lineMode = lineMode;
        this.entryPath = entryPath;
        this.callGraphInputs = callGraphInputs;
        this.fileParser = fileParser;
        this.importsPath = importsPath;
        this.sourceFiles = sourceFiles;
        this.totalSteps = totalSteps;
        this.workDir = workDir;
        this.failedFileSets = failedSets;
        this.pathResolver = pathResolver;
    }

    @Override
    public final Pair<GlobalVulnerabilityAnalysisResult, Boolean> checkVulnerability(AnalysisLibVulnerableElement vulnerableElement, int taskCount, float doneCount, String entryClass) {
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        boolean isVulnerable = false;
        // Divides by taskCount, so a taskCount of zero gives infinity or NaN for the reported
        // percentage.
        progressReporter.update(this.lineMode, (doneCount / taskCount) * 100.0, this.totalSteps);

        // The entry set always holds exactly the one given class, so the loop below runs at most
        // once.
        Set<String> entries = Collections.singleton(entryClass);
        Set<Map> elementMaps = new HashSet<>();
        logger.safeLogInfo(entries, ":try to build callGraph for setOfEntryClass:");
        for (String entry : entries) {
            // The vulnerable element must have a mapping in callGraphInputs; an entry with no
            // rough paths is skipped and contributes nothing.
            Set<Set<String>> roughPaths = callGraphInputs.get(vulnerableElement).get(entry);
            if (roughPaths != null) {
                assert !roughPaths.isEmpty();
                Set<ARType> typeSet = buildCallGraph(entry, roughPaths);
                if (!typeSet.isEmpty()) {
                    logger.safeLogInfo(entries, ":done callGraph for  setOfEntryClass:");
                    elementMaps.add(this.buildResult(typeSet, vulnerableElement, logger).getVulnerableElements());
                }
            }
        }
        // Every collected map is appended to the result, but the element counts as vulnerable only
        // when some map has at least one value.
        for (Map elements : elementMaps) {
            result.append(elements);
            if (elements.values().size() > 0) {
                isVulnerable = true;
            }
        }
        return new Pair<>(result, isVulnerable);
    }

    @SneakyThrows
    private Set<ARType> buildCallGraph(String entry, Set<Set<String>> roughPaths) {
        // Drops everything up to and including the first separator, e.g. "proj/src/main.py"
        // becomes "src/main.py" on Unix; without a separator indexOf gives -1 and the whole string
        // is kept.
        String relativeEntry = entry.substring(entry.indexOf(File.separator) + 1);
        File entryBase = new File(this.entryPath);
        if (entryBase.isFile()) {
            entryBase = entryBase.getParentFile();
        }
        String entryFilePath = this.resolveEntryPath(relativeEntry, entryBase);
        // The entry file is parsed once here and reused as the root of every build in the loop
        // below.
        ARFile entryFile = this.fileParser.parseFile(entryFilePath,
                this.importsPath, this.workDir.toFile());
        Set<ARType> modules = collectTypes(entryFile, entry);
        try {
            Consumer<String> errorConsumer = (String error) -> {
                LoggerQueueSingleton.getInstance().error(error);
            };
            // Each rough path gets its own builder and its own copy of the modules, and parser
            // state is reset after each build before the next group starts.
            for (Set<String> filesOnPath : roughPaths) {
                if (!isSimilarToFailed(entry, filesOnPath)) {
                    CallGraphBuilder callGraphBuilder =
                            createBuilder(filesOnPath, errorConsumer);
                    Map<ARFile, Set<ARType>> fileToModules = new HashMap<>();
                    fileToModules.put(entryFile, new HashSet<>(modules));
                    callGraphBuilder.build(fileToModules);
                    AbstractArParser.resetAllParsers();
                } else {
                    logger.safeLogInfo("", "Skipping entry: " + entryFile.getFilepath() + " similar to failed entry. fileOnRoughAnalysisPaths: " + filesOnPath.toString());
                }
            }
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to construct callGraph. Type:").append(e.getClass());
            builder.append(". Message: ");
            builder.append(e.getMessage());
            throw new DependencyException(builder.toString());
        }
        // The returned set holds the collected modules plus the entry file itself, and buildResult
        // starts its search from each of them.
        Set<ARType> allTypes = new HashSet<>(modules);
        allTypes.add(entryFile);
        return allTypes;
    }

    protected abstract CallGraphBuilder createBuilder(Set<String> pathsForCallGraph, Consumer<String> errorConsumer);

    //"isSimilarToFailed" method returns true when the given entry+file set is similar to a previously failed entry+file set
    private boolean isSimilarToFailed(String entry, Set<String> filesOnPath) {
        Set<Set<String>> failedSets;
        if (!failedFileSets.containsKey(entry)) {
            return false;
        } else {
            failedSets = this.failedFileSets.get(entry);
        }
        // A group is skipped when it contains at least 85% of any failed group, e.g. a failed set
        // of 20 files and 17 shared files gives 17.0 <= 17. An empty failed set gives 0 <= 0, so
        // it matches every group for that entry.
        for (Set<String> failed : failedSets) {
            Set intersection = Sets.intersection(failed, filesOnPath);
            if (failed.size() * 0.85 <= intersection.size()) {
                //less than 15 percent is different, skip this entry/file combination!
                return true;
            }
        }
        //scan each of the previously failed, if 85 percent is similar, return true
        return false;
    }


    protected abstract String resolveEntryPath(String entry, File entryBase);

    protected abstract Set<ARType> collectTypes(ARFile entryFile, String entry);

    private GlobalVulnerabilityAnalysisResult buildResult(Set<ARType> types,
                                                          AnalysisLibVulnerableElement vulnerableElement,
                                                          LoggerQueueSingleton logger) {

        // A set multimap, so one target key can collect several path sets, one from each starting
        // type that reached it.
        Multimap<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> pathsByTarget =
                Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);

        for (ARType type : types) {
            Set<ARType> targets = new HashSet<>();
            // Gathers every type transitively reachable from this one, including itself, so only
            // reachable targets are matched.
            collectTargets(type, targets);
            Set<Pair<ARType, Pair<ElementReference, AnalysisLibVulnerableElement>>> matches = new HashSet<>();
            Map<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> typePathsByTarget = new HashMap<>();
            for (VulnerableElement element : vulnerableElement.getElements()) {
                ElementReference parsedElement = parseElement(element);
                for (ARType target : targets) {
                    if (parsedElement.matches(target)) {
                        matches.add(new Pair<>(target, new Pair<>(parsedElement, vulnerableElement)));
                    }
                }
            }
            // Each element reference is traced at most once per starting type, even when it
            // matches several reachable targets; equality comes from ElementReference.
            Set<ElementReference> traced = new HashSet<>();
            for (Pair<ARType, Pair<ElementReference, AnalysisLibVulnerableElement>> match : matches) {
                if (!traced.contains(match.second.first)) {
                    ElementReference elementReference = match.second.first;
                    traced.add(elementReference);
                    AnalysisLibVulnerableElement libElement = match.second.second;
                    List<ARType> path = new PathFinder().findPaths(type, elementReference);
                    if (path != null) {
                        List<ARType> tracedPath = new LinkedList<>(path);
                        // Builds the key from the file's base name, ".className" when a class is
                        // present and ":member" when hasFile is set, e.g. "lib/util.py", "Parser",
                        // "load" give "util.py.Parser:load".
                        StringBuilder target = new StringBuilder();
                        if (elementReference.hasFile) {
                            target.append(new File(new File(elementReference.filePath).getName()));
                        }
                        if (elementReference.hasClass) {
                            target.append(".").append(elementReference.className);
                        }
                        if (elementReference.hasFile) {
                            target.append(":").append(elementReference.member);
                        }
                        Pair<String, AnalysisLibVulnerableElement> key = new Pair<>(target.toString(), libElement);
                        if (!typePathsByTarget.containsKey(key)) {
                            typePathsByTarget.put(key, new HashSet<>());
                        }
                        typePathsByTarget.get(key).add(tracedPath);
                    }
                }
            }
            for (Pair<String, AnalysisLibVulnerableElement> key : typePathsByTarget.keySet()) {
                pathsByTarget.put(key, typePathsByTarget.get(key));
            }
        }

        GlobalVulnerabilityAnalysisResult analysisResult = new GlobalVulnerabilityAnalysisResult();
        for (Pair<String, AnalysisLibVulnerableElement> elementPair : pathsByTarget.keySet()) {
            AnalysisLibVulnerableElement libElement = elementPair.second;
            String targetStr = elementPair.first;
            // The paths of every set stored for a key are reported, whichever entry type found them.
            Set<List<ARType>> paths = new HashSet<>();
            pathsByTarget.get(elementPair).forEach(paths::addAll);

            AnalysisVulnerableElement analysisElement = new AnalysisVulnerableElement(targetStr);

            for (List<ARType> path : paths) {
                AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(libElement.getVulnerability());
                // Walks the path from its last element to its first, so each node is visited after
                // the node stored just after it, which serves as the parent.
                for (int i = path.size() - 1; i >= 0; i--) {
                    ARType arType = path.get(i);
                    Position nodePosition = arType.getPosition();
                    Position position = null;
                    ARType parent = null;
                    if (i < path.size() - 1) {
                        parent = path.get(i + 1);
                    }
                    search:
                    {
                        // For a node with a parent, the reported position is the first call site
                        // found whose targets include that parent; the last element of the path
                        // has no parent and reports its own position.
                        if (parent != null) {
                            ARType.CallSites callSites = arType.getCallSites();
                            for (ARInvocation arInvocation : arType.getCallSites().getCallsites().keySet()) {
                                if (callSites.getCallsites().get(arInvocation).contains(parent)) {
                                    position = arInvocation.getPosition();
                                    break search;
                                }
                            }
                        } else {
                            position = nodePosition;
                        }
                    }
                    // Stays -1 when no call site leading to the parent is found.
                    int line = -1;
                    if (position != null) {
                        line = position.getLine();
                    }
                    // A node is APPLICATION when its file lies under the entry directory (the
                    // entry's parent when entryPath is a file), otherwise EXTENSION.
                    String scope = "APPLICATION";
                    File file = new File(entryPath);
                    if (!file.isDirectory()) {
                        file = file.getParentFile();
                    }
                    if (!existsUnder(arType, file)) {
                        scope = "EXTENSION";
                    }
                    try {
                        // APPLICATION nodes report a path relative to the project root, the others
                        // a path from the dependency path resolver; if that throws an IOException,
                        // only the bare file name is reported.
                        trace.add(new AnalysisCodeInvocation(scope, arType.getName(), scope.equals("APPLICATION") ? getRelativePath(arType, file) : this.pathResolver.relativePath(arType.getARFile().getFilepath()), line));
                    } catch (IOException e) {
                        trace.add(new AnalysisCodeInvocation(scope, arType.getName(), arType.getARFile().getName(), line));
                    }
                }
                analysisElement.getVulnerableTraces().add(trace);
            }
            analysisResult.add(libElement.getSha1(), analysisElement);
        }
        logger.log(":paths " + new Gson().toJson(analysisResult));
        return analysisResult;
    }

    /**
     * Depth-first walk that adds a type before visiting its targets, so cycles in the graph end
     * instead of recursing forever.
     */
    private static void collectTargets(ARType arType, Set<ARType> targets) {
        targets.add(arType);
        for (ARType target : arType.getTargets()) {
            if (!targets.contains(target)) {
                collectTargets(target, targets);
            }
        }
    }

    protected abstract ElementReference parseElement(VulnerableElement vulnerableElement);

    protected boolean existsUnder(ARType arType, File file) {
        try {
            // URI.relativize returns the file's URI unchanged when it is not under the base, so
            // the joined path then points inside the base directory with a full URI appended. Any
            // exception counts as not existing.
            return new File(file + File.separator + file.toURI().relativize(new File(arType.getARFile().getFilepath()).toURI()).toString()).exists();
        } catch (Exception e) {
            return false;
        }
    }

    private String getRelativePath(ARType arType, File file) throws IOException {
        String sourceFilePath = arType.getARFile().getFilepath();
        String canonicalFilePath = new File(sourceFilePath).getCanonicalPath();
        String canonicalProjectRoot = file.getCanonicalPath();
        // Both paths are made canonical first so symbolic links and ".." parts do not prevent the
        // prefix match, e.g. root "/a/proj" and file "/a/proj/src/x.py" give "src/x.py"; a file
        // outside the root keeps its original path.
        if (canonicalFilePath.startsWith(canonicalProjectRoot)) {
            //trim the base directory from the canonical path to get a relative path
            sourceFilePath = canonicalFilePath.substring(canonicalProjectRoot.length() + 1);
        }
        return sourceFilePath;
    }

}

/*
 * Analyzes jar, war and ear applications by building WALA call graphs from a scope file and, at
 * the reflection analysis level, by searching for vulnerable elements reached through reflective
 * calls. createAnalysisPath picks and stores an extractor, which runReflectionAnalysis later runs
 * again through prepare. initProgress writes the scope files, resolves vulnerable elements against
 * a class hierarchy and loads the main scope into callGraphBuilder. analyzeDependencies sets
 * classPath, runs the reflection pass and then searches entries for each vulnerability not yet
 * settled. buildCallGraph builds one graph per entry class, caches it in callGraphBuilder under a
 * JSON key and maps it to vulnerable elements.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import lombok.SneakyThrows;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class ArchiveReflectionAnalyzer
        extends AbstractVulnerabilityAnalyzer {
    /**
     * Dependency class path, set by summarizeDependencies in analyzeDependencies and passed by
     * runReflectionAnalysis to ApplicationLoader; it is null until then.
     */
    private String classPath;
    /**
     * Shared builder holding the class table, the call graph factory and the graph caches; it is
     * package-private so ReachableClassFilter can read its class table.
     */
    JavaCallGraphBuilder callGraphBuilder;
    /**
     * Set by createAnalysisPath; runReflectionAnalysis calls prepare on it, so that method must
     * have run first.
     */
    private ApplicationExtractor applicationExtractor;
    private VulnerabilityAnalyzerUtils resultMapper;

    /**
     * Holds the negation of desiredAssertionStatus(), so each check written as !assertionsEnabled
     * && ... throws only when assertions are enabled for this class.
     */
    private static boolean assertionsEnabled = !ArchiveReflectionAnalyzer.class.desiredAssertionStatus();

    /**
     * Only configurations whose thresholds are a ThresholdConfig are accepted; any other type ends
     * construction with a DependencyException after the builder and mapper have been created.
     */
    @SneakyThrows
    public ArchiveReflectionAnalyzer(AnalysisConfig config, ProgressListener progressListener) {
        super(config, progressListener);
        this.callGraphBuilder = new JavaCallGraphBuilder();
        this.resultMapper = new VulnerabilityAnalyzerUtils();

        if (!(config.getThresholds() instanceof ThresholdConfig)) {
            throw new DependencyException("Given configuration is of wrong type");
        }
    }

    @Override
    protected final List<String> getSystemPaths(DependencyInfo component) {
        // A component contributes exactly one path, its system path, as a fixed-size one-element
        // list.
        return Arrays.asList(component.getSystemPath());
    }

    @Override
    protected final String getIssues() {
        return ":";
    }

    @Override
    protected final String getTargetType() {
        return "jar/war";
    }

    private String scopeFilePath() {
        // Example: with baseDir "/work" on Unix this gives "/work//scopeFileAll". initProgress and
        // buildCallGraph both load the call graph scope from this path.
        return this.config.baseDir + File.separator + File.separator + "scopeFile" + "All";
    }

    @Override
    public final boolean shouldSkip(File file) {
        String fileStr = file.getName();
        return (fileStr.endsWith(".jar") || fileStr.endsWith(".war") || fileStr.endsWith(".ear")) ? true : false;
    }

    @Override
    public final boolean isValidTarget(File file) {
        String fileStr = file.getName();
        // Accepts every name shouldSkip accepts, plus directories and .zip, .tar and .tar.gz
        // names; for example, "app.tar.gz" is valid while "app.7z" is not.
        return (this.shouldSkip(file) || (file.isDirectory() || fileStr.endsWith(".zip")
                || fileStr.endsWith(".tar")
                || fileStr.endsWith(".tar.gz"))) ? true : false;
    }

    @Override
    @SneakyThrows
    public final void initProgress(AnalysisVulnerabilityElements elements, Path path, String classPath, Collection<String> buildCmd) {
        this.logger.log(":Start element resolution");
        VulnerableElementResolver resolver = new VulnerableElementResolver(scopeFilePath(), this.config.baseDir, this.getStatuses());
        String extractionPath;
        try {
            // An IOException from resolving the canonical path is rethrown as a
            // DependencyException that names the path.
            extractionPath = path.toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new DependencyException("Error getting path: " + path, e);
        }
        Set<AnalysisScope> libClassFiles = null;

        // Splits on the platform path separator; for example, "a.jar:b.jar" on Unix gives
        // ["a.jar", "b.jar"].
        String[] classPathJars = classPath.split(String.valueOf(File.pathSeparatorChar));

        ScopeFileWriter.write(classPath, extractionPath, resolver.libraryName, Sets.newHashSet(classPathJars));
        // The clean CVE scope file's path is resolver.libraryVersion followed by a fixed file
        // name.
        String scopeFileForCleanCve = resolver.libraryVersion + "/scopeFileForCleanCveNotInRvi";
        libClassFiles = new HashSet<>();
        Set<String> jarsFilter = Sets.newHashSet(classPathJars);
        // scopeText and libClassFiles are passed as mutable containers into the following write
        // call; only scopeText is used afterwards.
        StringBuilder scopeText = new StringBuilder()
                .append(ScopeFileWriter.primordial());

        // write the scope file used for the clean CVE analysis
        ScopeFileWriter.write(extractionPath, jarsFilter, scopeText, classPath.split(String.valueOf(File.pathSeparatorChar)), libClassFiles);
        BufferedWriter writer;
        // Behaves like try-with-resources: the writer is always closed, and a failure on close is
        // added as suppressed to a write failure instead of replacing it.
        if ((writer = Files.newBufferedWriter(Paths.get(scopeFileForCleanCve))) != null) {
            Throwable primaryError = null;
            try {
                writer.write(scopeText.toString());
            } catch (Throwable writeError) {
                primaryError = writeError;
                throw writeError;
            } finally {
                if (writer != null) {
                    if (primaryError != null) {
                        try {
                            writer.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        writer.close();
                    }
                }

            }
        }

        AnalysisScope classFile;
        // The class file is registered with JavaCallGraphBuilder before element resolution so
        // resolveElements sees the classes listed in the scope file.
        IClassHierarchy classModel = ClassHierarchyFactory.make(classFile = JavaCallGraphBuilder.readScope(scopeFileForCleanCve, JavaCallGraphBuilder.class.getClassLoader()));
        JavaCallGraphBuilder.addClassFile(classFile);
        resolver.resolveElements(classModel, elements, resolver.statusByLibrary);
        // Each entry left in unresolvedElements is passed to recordBadElement together with its
        // owning element.
        resolver.unresolvedElements
                .forEach((element, unresolved) -> unresolved.forEach(vulnerableElement -> this.recordBadElement(element, vulnerableElement)));
        // The main scope file, not the clean CVE one, is loaded into callGraphBuilder;
        // buildCallGraph reloads this same file when entry resolution fails.
        this.callGraphBuilder.load(scopeFilePath());
        // The filter reads callGraphBuilder.classTable each time it is called and asserts that it
        // is set, so the load above must come first.
        this.progressTracker = new ReachableClassFilter(this);
    }

    @Override
    protected final void clean() {
        // Clears callGraphBuilder before the base class does its own cleanup.
        this.callGraphBuilder.clear();
        super.clean();
    }

    private boolean runReflectionAnalysis() {
        // Starts as true, so an exception thrown before analyze() returns leaves the result true.
        boolean fail = true;
        // Reads classPath and classIndex as they are now, so analyzeDependencies must set
        // classPath first.
        ApplicationLoader appLoader = new ApplicationLoader(this.config.baseDir, this.classPath, new File(this.getWorkDirName()),
                this.callGraphBuilder.classTable, this.classIndex);

        try {
            File archiveRootDirectory = new File(this.config.getRootPath());
            // Both checks run only with assertions enabled: the root path must exist and must list
            // at least one entry.
            if (!assertionsEnabled && !archiveRootDirectory.exists()) {
                throw new AssertionError();
            }

            if (!assertionsEnabled && archiveRootDirectory.listFiles().length <= 0) {
                throw new AssertionError();
            }

            // Runs extraction again with an empty SHA-1 map through the extractor stored by
            // createAnalysisPath; if that field is still null, the resulting exception is caught
            // below and the method returns true.
            this.applicationExtractor.prepare(Collections.emptyMap());

                // Points classIndex at the work directory before analyze() runs.
                this.classIndex.outputDirectory = this.getWorkDirName();
                fail = appLoader.analyze();

                final Set<String> reachableNames = appLoader.reflectiveNodes;
                final Map<String, Set<String>> reachableMethods = appLoader.dependencyNames;

                // The filter keeps references to both collections. It accepts a (class, method,
                // descriptor) triple only when the class is a reflective node, the method name is
                // a key of dependencyNames and the descriptor is in that key's set; for example,
                // ("a.B", "run", "()V") needs "a.B" in the set and "()V" under "run".
                this.entryFilter = (className, methodName, methodDesc) -> reachableNames
                        .contains(className) && reachableMethods.containsKey(methodName)
                        && reachableMethods.get(methodName).contains(methodDesc) ? true : false;


        } catch (Exception e) {
            fail = true;
            // Failures from prepare, analyze or the checks are logged and turned into a true
            // result instead of propagating.
            this.logger.log("EUA: Failed to extract application for reflection analysis : " + e.getMessage());
        }
        return fail;

    }

    @Override
    protected final void analyzeDependencies(Collection<DependencyInfo> components, Utils utils,
                                             Path archiveToAnalyze, AnalysisVulnerabilityElements elements,
                                             GlobalVulnerabilityAnalysisResult aggregateResult) {
        // At any other analysis level the method returns without doing anything.
        if (this.config.analysisLevel.equals(AnalysisLevel.ReflectionAnalysis)) {

            boolean fail = false;
            // Must come before runReflectionAnalysis, which reads this field.
            this.classPath = this.summarizeDependencies(components, utils);
            this.logger.log(":start reflection analysis:");

            fail = this.runReflectionAnalysis();
            // Keys of every status that is not SUCCESS, gathered across all libraries.
            Set<String> failedVul = this.getStatuses().values().stream().flatMap(e -> e.entrySet().stream()).
                    filter(e -> (!e.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS))).
                    map(Map.Entry::getKey).collect(Collectors.toSet());
            // Trace types of every element in aggregateResult that already holds traces.
            Set<String> vulnerableMethodsWithTrace = aggregateResult.getVulnerableElements().values().
                    stream().flatMap(Collection::stream).filter(e -> !e.getVulnerableTraces().isEmpty()).
                    map(AnalysisVulnerableElement::getVulnerableTraces).flatMap(Collection::stream).
                    map(AnalysisVulnerabilityTrace::getType).collect(Collectors.toSet());

            // Every vulnerability named by any element of any library, with duplicates merged.
            Set<String> vulnerableCVEs = elements.getSha1ToElements().values().stream().flatMap(Collection::stream).
                    map(AnalysisLibVulnerableElement::getVulnerability).collect(Collectors.toSet());

            // Example: vulnerabilities {A, B, C}, failed {B} and trace types {C} leave only A;
            // Sets.difference returns a live view over the computed sets.
            Set<String> vulnerabilitiesToAnalyze =
                    Sets.difference(vulnerableCVEs, Sets.union(failedVul, vulnerableMethodsWithTrace));

            for (Collection<AnalysisLibVulnerableElement>
                    elementGroup : elements.getSha1ToElements().values()) {
                for (AnalysisLibVulnerableElement element : elementGroup) {
                    // Elements that share a vulnerability are each searched on their own.
                    if (vulnerabilitiesToAnalyze.contains(element.getVulnerability())){
                        Map<String, Set<String>> entries = new HashMap<>();
                        Map<String, String> abstractStates = new HashMap<>();
                        Set<String> reachableClasses = new HashSet<>();
                        this.getLimits();
                        this.getLimits();
                        int rootMethodDepth = 90000;
                        int maxNodes = 200000;
                        // A new getter with fresh maps is built for each element, so nothing found
                        // for one element carries over into the next.
                        VulnerabilityEntryGetter entryGetter = new VulnerabilityEntryGetter(entries, abstractStates, rootMethodDepth, maxNodes );
                        // A failed reflection pass counts for every element, a failed lookup only for its own.
                        boolean elementFail = fail;
                        try
                        {
                            // classIndex is replaced by a new DotGraphCache for each element, and
                            // the getter is given that same instance.
                            this.classIndex = new DotGraphCache();

                            // The search starts from the entry class that getEntryClassName
                            // derives from the archive path and writes under the work directory.
                            // progressTracker is the ReachableClassFilter installed by
                            // initProgress.
                            reachableClasses =
                                    entryGetter.getFilesContainingVulnerableStrings
                                            (this.getEntryClassName(archiveToAnalyze.toString()),
                                                    this.getElementClasses(element), this.getWorkDirName() + File.separator,
                                                    this.classIndex, utils, progressTracker);

                        } catch (Exception e) {
                            elementFail = true;
                        }
                        // Reachable classes are reported even if an exception also set elementFail. An
                        // element is marked failed only when nothing was found and a failure
                        // happened.
                        if (!reachableClasses.isEmpty()){
                            // The getter's entries are flattened and its node types merged into
                            // classPaths before the found classes are reported.
                            this.flattenTraces(entryGetter.getEntries());
                            this.classPaths.putAll(entryGetter.getNodeTypes());
                            this.reportFailure(aggregateResult, element, Lists.newArrayList(reachableClasses), "");
                        } else {
                            if (elementFail){
                                VulnerabilityAnalyzerUtils.markFailure(element, this.getStatuses());
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public final int getMaxDepth() {
        return 5;
    }

    @Override
    public final boolean supportsIncremental() {
        return false;
    }

    @Override
    public final Map<SourceModule, Set<String>> buildEntryMap(List<DependencyInfo> components,
                                                              AnalysisVulnerabilityElements elements,
                                                              String classPathString,
                                                              String junitJarsDir,
                                                              File archiveToAnalyze,
                                                              DotGraphCache classIndex,
                                                              Map<Path, String> sha1s) {

        // Runs JdepsRunner over the class path, test jars and archive with the writeDotFiles
        // setting, then scans the work directory for entry classes through findEntryClasses.
        new JdepsRunner();
        JdepsRunner
                .run(classPathString, junitJarsDir, this.config.writeDotFiles, archiveToAnalyze);
        return this.findEntryClasses(classIndex, this.getWorkDirName(), sha1s);
    }

    @Override
    public final Map<SourceModule, Set<String>> findEntryClasses(DotGraphCache classIndex, String workDirName, Map<Path, String> sha1s) {
        new DependencyScanner();
        // Entry classes come from DependencyScanner scanning workDirName with the given cache and
        // SHA-1 map.
        return DependencyScanner.scanDirectory(workDirName, classIndex, sha1s);
    }

    @Override
    @SneakyThrows
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph
            (AnalysisLibVulnerableElement element,
             int index, float counter,
             String entryClass) {
        // Each call handles one entry class and returns its mapped elements with a flag that is
        // true when any element was mapped.
        GlobalVulnerabilityAnalysisResult aggregateResult = new GlobalVulnerabilityAnalysisResult();
        // Clears the current thread's flag, so only this call can set it again.
        CallGraphRegistry.setThreadFlag(Thread.currentThread().getName(), Boolean.FALSE);
        // Progress as a percentage; for example, counter 3 over index 12 gives 25.0.
        this.listener.update(this.config.viaDebug, counter / (float) index * 100.0, 5);
        Set<String> setOfEntryClass = Collections.singleton(entryClass);
        Collection<Map> results = new HashSet<>();
        this.logger.safeLogInfo(setOfEntryClass, ":try to build callGraph for setOfEntryClass:");
        JavaCallGraphBuilder callgraphBuilder = this.callGraphBuilder;
        File scopeFileName = new File(this.scopeFilePath());
        JavaCallGraphBuilder builder = callgraphBuilder;
        Set<String> setOfEntryClassFinal = setOfEntryClass;
        LoggerQueueSingleton finalLogger = LoggerQueueSingleton.getInstance();
        if (!JavaCallGraphBuilder.assertionsOff && builder.callGraphFactory == null ) {
            throw new AssertionError();
        } else if (!JavaCallGraphBuilder.assertionsOff && builder.classTable == null) {
            throw new AssertionError();
        } else if (!JavaCallGraphBuilder.assertionsOff && !scopeFileName.exists()) {
            throw new AssertionError();
        } else {
            // The cache key is the JSON of the one-element set, for example ["com.a.Main"], so
            // repeated calls for one entry class share a cache entry.
            String key = (new Gson()).toJson(setOfEntryClassFinal);
            CallGraph callGraph = null;

            if (builder.callGraphs.containsKey(key)) {
                // A cached graph whose build flagged its thread flags the current thread again, so
                // the check at the end behaves as it did for the first build.
                if (builder.reportedByThread.containsKey(key) &&
                        builder.reportedByThread.get(key)) {
                    CallGraphRegistry.setThreadFlag(Thread.currentThread().getName(), Boolean.TRUE);
                }

                callGraph = builder.callGraphs.get(key);
            } else {
                Iterable<Entrypoint> entries;
                // Entries count as resolved only when the result is non-null and yields at least
                // one entry point.
                boolean resolvedEntries =
                        (entries = JavaCallGraphBuilder
                                .resolveEntries(builder.classTable, setOfEntryClassFinal, finalLogger)) != null && entries.iterator().hasNext();
                if (!resolvedEntries) {
                    // On a miss, the main scope file is reloaded into the builder and resolution
                    // is tried once more; a second miss logs EUA147 and throws.
                    builder.load(scopeFileName.getCanonicalPath());
                    resolvedEntries = (entries = JavaCallGraphBuilder.resolveEntries(builder.classTable, setOfEntryClassFinal, finalLogger)) != null && entries.iterator().hasNext();
                    if (!resolvedEntries) {
                        finalLogger.error(MessageCode.EUA147, "", "");
                        finalLogger.log(": failed to load entryClasses class: " + setOfEntryClassFinal.toString());
                        throw new DependencyException(": failed to load entryClasses class: " + setOfEntryClassFinal.toString());
                    }
                }

                callGraph = JavaCallGraphBuilder.buildGraph(builder.callGraphFactory, builder.classTable, entries);
                // The graph is cached first, and reportedByThread then records the thread's flag
                // if it is set after building, so later cache hits can restore it.
                builder.callGraphs.put(key, callGraph);

                if (CallGraphRegistry.isThreadFlagged(Thread.currentThread().getName())) {
                    builder.reportedByThread.put(key, Boolean.TRUE);
                }
            }


            // The dot file is written only when writeDotFiles is set; the graph's mapped
            // vulnerable elements are the only entry added to results.
            if (callGraph != null) {
                this.logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:");
                String dotName = this.config.baseDir + File.separator + "call_graph_" + element.getVulnerability() + "_" + setOfEntryClass.iterator().next() + " .dot";
                if (this.config.writeDotFiles) {
                    JavaCallGraphBuilder.writeDotFile(callGraph, dotName);
                }

                results.add(GraphVulnerabilityMapper.map(callGraph, element, this.logger).getVulnerableElements());
            }

            boolean isGraphBad = false;

            // results holds at most one map here, and the graph counts as bad as soon as that map
            // has any value.
            for (Map result : results) {
                aggregateResult.append(result);
                if (result.values().size() > 0) {
                    isGraphBad = true;
                }
            }

            // A flagged thread with no mapped elements ends in a DependencyException rather than a
            // result.
            if (!isGraphBad && CallGraphRegistry.isThreadFlagged(Thread.currentThread().getName())) {
                throw new DependencyException("missing target in callGraph");
            } else {
                return new Pair(aggregateResult, isGraphBad);
            }
        }
    }

    @Override
    public final Pair<Path, Boolean> createAnalysisPath(String archiveToAnalyze, Map<Path, String> sha1s, ArchiveCallback missingHandler) {
        // Picks EarApplicationExtractor for an "ear" extension and CompoundJarFilter with true
        // otherwise; the chosen extractor is kept for runReflectionAnalysis, which runs it again
        // through prepare.
        File applicationFile = Utils.toCanonicalFile(archiveToAnalyze);
        Path workDir = Paths.get(this.config.baseDir);
        this.applicationExtractor =
                ArchiveExtractor.getExtension(applicationFile.getName()).equals("ear") ?
                        new EarApplicationExtractor(applicationFile, workDir, missingHandler) :
                        new CompoundJarFilter(applicationFile, workDir, true, missingHandler);
        return this.applicationExtractor.extract(sha1s);
    }

    /** A resolved element "a.B.m" names the method m of the class a.B. */
    @Override
    protected final Set<String> getElementClasses(AnalysisLibVulnerableElement element) {
        // A dotted name that findNode cannot find in the class table loses its last segment, so
        // "a.B.m" becomes "a.B"; names found as classes and names without a dot are kept as they
        // are.
        return super.getElementClasses(element).stream().map(name -> name.contains(".")
                && NodeLookup.findNode(this.callGraphBuilder.classTable, name) == null
                ? name.substring(0, name.lastIndexOf('.')) : name).collect(Collectors.toSet());
    }

    @Override
    protected final Set<String> getImpreciseEntities(Map<SourceModule, Set<String>> roots) {
        // Every root entity of every module, merged into one set.
        return roots.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    protected final void cancelTask(Future<Boolean> task) {
    }

    @Override
    protected final void shutdownPool(ExecutorService pool, String taskName) {
        // Stops new submissions without waiting for running tasks; taskName is not used.
        pool.shutdown();

    }
}

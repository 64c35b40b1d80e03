/*
 * Runs a usage-based vulnerability analysis over a dependency tree and writes the results back
 * onto the caller's DependencyInfo objects. A runAnalysis entry point stores the options on the
 * shared config and calls the private analyze. analyze deep-copies the dependencies, removes
 * duplicates by sha1 and filters them by scope and file path. It then asks the usage server for
 * vulnerable elements and the framework checker for an archive callback, and hands what remains to
 * the subclass analysis with stderr silenced. Translated results are attached per sha1 to the
 * copies and then copied back onto the originals. Progress goes to the wrapped ProgressListener
 * and diagnostics to the singleton message queue.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerableElement;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.FrameworkClassToBeAnalyzedChecker;
import lorlerix.analysis.server.LocalFrameworkClassToBeAnalyzedChecker;
import lorlerix.analysis.server.OrganizationEUANotEnabledException;
import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.utils.ViaMessage;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base class for usage analyses that is also a ProgressListener; its reset, advance and update all
 * forward to the wrapped listener, so subclasses can report progress through this instance.
 */
@SuppressWarnings("ALL")
public abstract class AbstractUsageAnalysis implements ProgressListener, VulnerabilitiesAnalysis {
    /**
     * Platform line separator appended to the summary log lines.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * The logger is named after the VulnerabilitiesAnalysis interface rather than this class, so
     * its output appears under that category.
     */
    private static final Logger log = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
    /**
     * Filled by recordBadElement; analyze writes it to bad_elements.json when it is non-empty.
     * Nothing here clears it, so entries add up across runs on the same instance.
     */
    List<BadElement> badElements = new LinkedList<>();
    /**
     * Process-wide message queue. Any error logged here turns the summary from the EUA000 success
     * line into the issue list, and getIssues reads those errors back.
     */
    protected LoggerQueueSingleton messageQueue = LoggerQueueSingleton.getInstance();
    /**
     * Shared config. runAnalysis overwrites its options and viaDebug on every call, and
     * workDirectory sets the working directory and what cleanup deletes.
     */
    protected AnalysisConfig config;
    /**
     * The caller's original, uncopied dependencies, passed unchanged to the subclass analysis.
     */
    protected Collection<DependencyInfo> dependencies;
    /**
     * Scopes rejected by shouldInclude: a dependency whose scope equals "test" is never analyzed.
     */
    private Collection<String> ignoredScopes = Arrays.asList("test");
    /**
     * Vulnerable elements returned by the usage server. It is set to null before each fetch, so
     * analyze can tell when a fetch left it unset.
     */
    private AnalysisVulnerabilityElements serverElements;
    private FrameworkClassToBeAnalyzedChecker frameworkChecker;
    /**
     * Optional framework list file, set only by the five-argument runAnalysis and kept for later
     * runs. When it is null or missing, the bundled /localframework.txt is used instead.
     */
    private File frameworksReference;
    /**
     * first is the global result returned to callers; second maps sha1 to vulnerability to status,
     * which applyResults reads with SUCCESS as the default.
     */
    private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analysisResult;
    private Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses;
    /**
     * Used only to deep-copy dependencies through a JSON round trip.
     */
    private Gson gson;
    protected ProgressListener listener;

    /**
     * When true, shouldInclude rejects a dependency whose system path resolves to the analyzed app
     * itself.
     */
    protected abstract boolean allowsSystemPath();

    /**
     * Target kind inserted into the EUA190 invalid-target message.
     */
    protected abstract String getTargetType();
    
    /**
     * Creates the map on first access, so subclasses never get null; later calls return the same
     * map.
     */
    protected final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> getStatuses() {
        if(this.statuses == null) {
            this.statuses = new HashMap();
        }

        return this.statuses;
    }

    /**
     * Starts with an empty result pair, so analyze can still return a Pair, with a null first,
     * when the fetch fails before any result exists.
     */
    public AbstractUsageAnalysis(AnalysisConfig config, ProgressListener listener) {
        this.analysisResult = new Pair<>(null, null);
        this.gson = new Gson();
        this.listener = listener;
        this.config = config;
    }

    /**
     * Creates the folder and any missing parent folders when the folder does not exist, and
     * returns the File in either case.
     */
    public static File ensureDirectory(String folder) {
        File directory;
        if (!(directory = new File(folder)).exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    @Override
    public final void reset() {
        this.listener.reset();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public Collection<String> runAnalysis(ServerSender server, Collection<DependencyInfo> dependencies, Map<String, String> options) {
        // Boolean.valueOf returns false for a missing key, so an absent analyzeFrameworks or
        // viaDebug option means false. With analyzeFrameworks=true, the file named by
        // analyzeFrameworksReference becomes the framework list.
        boolean frameworks = Boolean.valueOf(options.get("analyzeFrameworks"));
        // The options are stored on the config before dispatch so the subclass analysis can read
        // them.
        this.config.options = options;
        String path = options.get("appPath");
        boolean debug = Boolean.valueOf(options.get("viaDebug"));
        if (frameworks) {
            return this.runAnalysis(server, path, dependencies, debug, new File(options.get("analyzeFrameworksReference")));
        } else {
            return this.runAnalysis(server, path, dependencies, debug);
        }
    }

    @Override
    @Deprecated
    public Collection<String> runAnalysis(ServerSender server, String path, Collection<DependencyInfo> dependencies, Boolean viaDebug, File reference) {
        this.frameworksReference = reference;
        LocalFrameworkClassToBeAnalyzedChecker frameworkServer = (LocalFrameworkClassToBeAnalyzedChecker)FrameworkClassToBeAnalyzedChecker.getServer(FrameworkClassToBeAnalyzedChecker.Type.TESTING);
        this.config.viaDebug = viaDebug;
        return this.analyze(frameworkServer, server, path, dependencies).second;
    }

    @Override
    @Deprecated
    public Collection<String> runAnalysis(ServerSender server, String path, Collection<DependencyInfo> dependencies, Boolean viaDebug) {
        this.config.viaDebug = viaDebug;
        LocalFrameworkClassToBeAnalyzedChecker frameworkServer = (LocalFrameworkClassToBeAnalyzedChecker)FrameworkClassToBeAnalyzedChecker.getServer(FrameworkClassToBeAnalyzedChecker.Type.TESTING);
        return this.analyze(frameworkServer, server, path, dependencies).second;
    }
    /**
     * Runs the whole analysis: prepares and filters copies of the dependencies, fetches server
     * data, runs the subclass analysis and applies the results. It then copies the results back,
     * cleans up and logs a summary. Any Throwable from the main block is logged as EUA170 and not
     * rethrown, so callers learn of failure only through the returned issues. If the fetch fails,
     * the returned global result is whatever analysisResult held before, which is null on a new
     * instance.
     */
    @SneakyThrows
    private Pair<GlobalVulnerabilityAnalysisResult, Collection<String>> analyze(ServerSender viaServer, 
        ServerSender usageServer, String path, Collection<DependencyInfo> dependencies)
    {
        log.info("--------------------Effective Usage Analysis----------------------" + lineSeparator);
        // The raw inputs and the process environment go to separate JSON files in the message
        // queue's output.
        this.messageQueue.infoInNewFile(dependencies, "fsa.json");
        this.messageQueue.infoInNewFile(System.getenv(), "system_info.json");
        boolean viaDebug = this.config.viaDebug;
        // The queue writes to file only in debug mode; in other modes cleanup deletes the log
        // afterwards.
        LoggerQueueSingleton.getInstance().setShouldWriteToFile(viaDebug);
        // time stays 0 unless the main block finishes, so a failed run reports 0:00:00.
        double time = 0.0D;
        Collection<DependencyInfo> dep = null;
        Utils utils = new Utils();
        CommandResolver.setWorkingDirectory(this.config.workDirectory);
        // The cast and the framework-list loading below happen before the try block, so a wrong
        // server type or an I/O error escapes analyze instead of being logged as EUA170.
        this.frameworkChecker = (FrameworkClassToBeAnalyzedChecker)viaServer;
        InputStream stream;
        // An existing reference file takes precedence over the bundled resource.
        if (this.frameworksReference != null && this.frameworksReference.exists()) {
            stream = new FileInputStream(this.frameworksReference);
        } else {
            stream = this.getClass().getResourceAsStream("/localframework.txt");
        }

        // Only the local checker receives the framework list; the stream is closed in either case.
        if (viaServer instanceof LocalFrameworkClassToBeAnalyzedChecker) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            ((LocalFrameworkClassToBeAnalyzedChecker)viaServer).addFrameworkFile(reader);
        }
        stream.close();

        try {
            this.dependencies = dependencies;
            // Each dependency is round-tripped through JSON, so the child clearing done during
            // deduplication and the later filtering change copies, never the caller's objects.
            Collection<DependencyInfo> deps = new LinkedList<>();
            dependencies.forEach((di) -> {
                deps.add(this.gson.fromJson(this.gson.toJson(di), DependencyInfo.class));
            });
            // Deduplicate the copied dependency trees, then flatten them into a single list
            Set<DependencyInfo> uniqueDependencies = new HashSet<>();
            Set<String> knownKeys = new HashSet<>();
            // Deduplication is keyed by sha1. A top-level tree whose sha1 is already known is
            // skipped as a whole, children included.
            deps.forEach((di) -> {
                if (!knownKeys.contains(di.getSha1())) {
                    this.collectUniqueDependencies(di, uniqueDependencies, knownKeys);
                }
            });
            // collectUniqueDependencies has already emptied every child list, so
            // collectDependencies adds each node alone here; flattened is the unique set in
            // HashSet iteration order.
            Collection<DependencyInfo> flattened = new LinkedList<>();
            Lists.newArrayList(uniqueDependencies).forEach((di) -> {
                this.collectDependencies(di, flattened);
            });
            // First pass, with no server elements: each dependency is kept or dropped by
            // shouldInclude, based on its scope and file path.
            dep = this.filterDependencies(flattened, null, path);
            // An empty list after filtering ends the run through the catch block below.
            if (dep.isEmpty()) {
                throw new AnalysisStateException("dependencies==empty");
            }

            // The app path must pass isValidTarget; otherwise EUA190 is reported and the run ends
            // through the catch block.
            if (!this.isValidTarget(new File(path))) {
                String msg = String.format("Check that the -appPath parameter specifies a path to a valid %s file.", this.getTargetType());
                this.messageQueue.error(MessageCode.EUA190, msg, "");
                throw new DependencyException("not valid java target file:" + path);
            }

            this.reset();
            long startTime = System.nanoTime();
            // Set to null so the check after the fetch shows whether this run's fetch set it.
            this.serverElements = null;
            // A second Utils instance, used only by applyResults.
            Utils utl = new Utils();
            // Each advance passes getStepCount() as the total. The main block and
            // fetchVulnerabilityResults together make nine calls on a run that succeeds.
            this.listener.advance(viaDebug, this.getStepCount());
            this.analysisResult = this.fetchVulnerabilityResults(viaServer, usageServer, path, dep, utils);
            this.listener.advance(viaDebug, this.getStepCount());
            if (this.serverElements == null) {
                throw new AnalysisStateException("serverElements==null");
            }

            this.messageQueue.safeLogInfo(this.analysisResult, ":globalVulnerabilityAnalysisResult ");
            // Converts the global result into per-dependency results whose match value is the sha1
            // that applyResults looks up.
            Set<VulnerabilityAnalysisResult> apiTranslatedResults = ApiTranslator.convertVulnerabilityResults(this.analysisResult.first, this.isViaDebugEnabled());
            this.listener.advance(viaDebug, this.getStepCount());
            this.listener.advance(viaDebug, this.getStepCount());
            this.messageQueue.safeLogInfo(apiTranslatedResults, ":run ");
            // Results are written onto the deduplicated copies in dep; the originals are updated
            // later in the finally block.
            this.applyResults(dep, apiTranslatedResults, utl);
            this.listener.advance(viaDebug, this.getStepCount());
            this.messageQueue.infoInNewFile(dep, "result.json");
            // Converts elapsed nanoseconds to seconds; for example, 2,500,000,000 ns gives 2.5.
            time = (double)(System.nanoTime() - startTime) / 1.0E9D;
        } catch (Throwable ex) {
            this.messageQueue.log(ex.getMessage());
            this.messageQueue.log(Arrays.toString(ex.getStackTrace()));
            this.messageQueue.error(MessageCode.EUA170, "", "runAnalysis");
        } finally {
            // Runs even after a failure, as long as filtering produced dep, so the originals
            // receive whatever results were set.
            if (dep != null) {
                this.attachResultsAndSortTraces(dependencies, dep, utils);
            }

        }

        // A cleanup failure is only logged as EUA150 and does not stop the summary.
        try {
            this.cleanup();
        } catch (Exception e) {
            this.messageQueue.log(MessageCode.EUA150 + ": :" + e.getMessage());
        }

        // The int cast drops fractional seconds; for example, 3725.9 becomes 3725, formatted as
        // 1:02:05.
        long seconds = Duration.ofSeconds((int) time).getSeconds();
        long absSeconds = Math.abs(seconds);
        String formatted = String.format("%d:%02d:%02d", absSeconds / 3600L, absSeconds % 3600L / 60L, absSeconds % 60L);
        log.info("Analysis finished (" + (seconds < 0L ? "-" + formatted : formatted) + ")                                         " + lineSeparator);
        log.info("SUMMARY");
        log.info("----------------------------------------" + lineSeparator);
        // Any error on the queue, including errors logged while filtering, replaces the success
        // line with the issue list.
        if (this.messageQueue.hasErrors()) {
            log.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), this.getIssues()));
            if (this.config.viaDebug) {
                log.info("For more details please check the log file :" + this.messageQueue.getFilename());
            }
        } else {
            log.info("[EUA000] Analysis completed successfully");
        }

        log.info("------------------------------------------------------------------" + lineSeparator);
        // A failure to write the file is logged only as a warning.
        if (this.badElements.size() > 0) {
            try {
                this.messageQueue.infoInNewFile(this.badElements, "bad_elements.json");
            } catch (IOException e) {
                this.messageQueue.warn("Failed to write bad elements file: " + e.getMessage());
            }
        }

        return new Pair<>(this.analysisResult.first, this.getIssues());
    }
    // Copies the results of the analyzed copies back onto the original dependencies with the same sha1
    private void attachResultsAndSortTraces(Collection<DependencyInfo> dependencies, Collection<DependencyInfo> analyzedDependencies, Utils u) {
        Map<String, List<DependencyInfo>> resultsMap = u.groupBySha1(analyzedDependencies);
        Map<String, List<DependencyInfo>> dependenciesMap = u.groupBySha1(dependencies);
        resultsMap.forEach((key, deps) -> {
            dependenciesMap.get(key).forEach((di) -> {
                Optional<DependencyInfo> others = deps.stream().filter((d) -> {
                    return d.getVulnerabilityAnalysisResult() != null;
                }).findFirst();
                VulnerabilityAnalysisResult result = null;
                if (others.isPresent()) {
                    result = others.get().getVulnerabilityAnalysisResult();
                    di.setVulnerabilityAnalysisResult(result);
                }

                Map<String, Collection<VulnerableElement>> vulnerableElements = new HashMap();
                if (result != null) {
                    vulnerableElements = result.getVulnerableElements();
                }

                if (result != null && vulnerableElements != null && vulnerableElements.size() > 0) {
                    Map<String, VulnerabilityAnalysisResult.Status> vulnerableElementsStatus = result.getVulnerableElementsStatus();
                    if (this.isViaDebugEnabled() && vulnerableElements != null) {
                        vulnerableElements.forEach((api, elements) -> {
                            elements.stream().filter((e) -> {
                                return e.getVulnerabilityTraces() != null;
                            }).forEach((e) -> {
                                e.getVulnerabilityTraces().forEach((vt) -> {
                                    List<CodeInvocation> codeInvocations = vt.getCodeInvocations();
                                    // When the vulnerability's status is SUCCESS, invocations are
                                    // sorted by descending order; any other status sorts them
                                    // ascending. For example, orders 1,3,2 become 3,2,1 or 1,2,3.
                                    if (VulnerabilityAnalysisResult.Status.SUCCESS.equals(vulnerableElementsStatus.get(api))) {
                                        vt.setCodeInvocations(codeInvocations.stream().sorted((first, second) -> {
                                            return Integer.compare(second.getOrder(), first.getOrder());
                                        }).collect(Collectors.toList()));
                                    } else {
                                        vt.setCodeInvocations(codeInvocations.stream().sorted(Comparator.comparingInt(CodeInvocation::getOrder)).collect(Collectors.toList()));
                                    }

                                });
                            });
                        });
                    }

                }
            });
        });
    }
    /**
     * Gathers the error messages from the whole queue as strings in a set, so identical messages
     * appear once.
     */
    private Set<String> getIssues() {
        return this.messageQueue.getMessages().stream().filter(ViaMessage::isError).map(ViaMessage::toStringRepresentation).collect(Collectors.toSet());
    }
    @SneakyThrows
    protected void cleanup() {
        if (!this.config.viaDebug) {
            if (this.messageQueue.getFilename().toFile().exists()) {
                Files.delete(this.messageQueue.getFilename());
            }

            FileCleaner.deleteRecursively(Paths.get(this.config.workDirectory).toFile());
            FileCleaner.deleteRecursively(this.messageQueue.getFilename().getParent().toFile());
        }

    }

    private static String artifactKey(DependencyInfo di) {
        return di.getArtifactId() + di.getVersion();
    }

    /**
     * Depth-first: adds the node and its sha1, recurses into children whose sha1 is new, then
     * empties the node's child list. For example, A{B, C{B}} yields A, B and C, with B visited
     * once.
     */
    private void collectUniqueDependencies(DependencyInfo di, Collection<DependencyInfo> dependencies, Set<String> knownSha1s) {
        dependencies.add(di);
        knownSha1s.add(di.getSha1());
        di.getChildren().forEach((child) -> {
            if (!knownSha1s.contains(child.getSha1())) {
                this.collectUniqueDependencies(child, dependencies, knownSha1s);
            }

        });
        di.getChildren().clear();
    }
    /**
     * Adds the node and then its descendants in pre-order; after collectUniqueDependencies the
     * child lists are empty.
     */
    private void collectDependencies(DependencyInfo di, Collection<DependencyInfo> dependencies) {
        dependencies.add(di);
        di.getChildren().forEach((child) -> {
            this.collectDependencies(child, dependencies);
        });
    }

    /**
     * With null elements, keeps each dependency that shouldInclude accepts. With server elements,
     * filters the children first, then drops only runtime-scope dependencies whose sha1 has no
     * server elements. For example, a runtime dependency with an unknown sha1 is dropped, and a
     * compile-scope one is kept.
     */
    private Collection<DependencyInfo> filterDependencies(Collection<DependencyInfo> dependencies, AnalysisVulnerabilityElements allElements, String path) {
        return allElements == null ? dependencies.stream()
            .filter((di) -> {
                return this.shouldInclude(allElements, path, di);
            }).collect(Collectors.toList()) : dependencies.stream()
            .filter((di) -> {
                di.setChildren(this.filterDependencies(di.getChildren(), allElements, path));
                boolean isRuntime = di.getScope() != null && di.getScope().equals("runtime");
                boolean hasElements = allElements.getSha1ToElements().containsKey(di.getSha1());
                return !isRuntime || hasElements;
            }).collect(Collectors.toList());
    }
    /**
     * Returns true only when at least one of the dependency's system paths is non-blank and passes
     * isSupportedFile.
     */
    protected boolean shouldInclude(AnalysisVulnerabilityElements allElements, String path, DependencyInfo di) {
        try {
            // Exceptions from the app-path match, such as a path that cannot be resolved, are
            // ignored, and the dependency is checked as usual.
            if (this.allowsSystemPath() && this.matchesSystemPath(path, di)) {
                this.messageQueue.error("Dependency Info with illegal systemPath. sha1: " + di.getSha1());
                return false;
            }
        } catch (Exception e) {
        }

        // A null scope is not in ignoredScopes, so it passes this check.
        if (this.ignoredScopes.contains(di.getScope())) {
            return false;
        } else {
            List<String> systemPaths;
            // The default getSystemPaths always returns one entry, possibly null, so only an
            // override can reach this branch.
            if ((systemPaths = this.getSystemPaths(di)).isEmpty()) {
                this.logMissingArtifact(di);
                return false;
            } else {
                boolean result = false;

                for (String sp : systemPaths) {
                    boolean validPath = !StringUtils.isBlank(sp) && this.isNonEmptyFile(new File(sp));
                    // An invalid path is reported but does not exclude the dependency by itself;
                    // inclusion depends only on isSupportedFile below.
                    if (!validPath) {
                        this.reportInvalidPath(di, sp);
                    }

                    // Child filtering runs once per system path, each time on the children left by
                    // the previous pass.
                    di.setChildren(this.filterDependencies(di.getChildren(), allElements, path));
                    if (this.isSkippedPath(sp)) {
                        this.messageQueue.debug("not used in analysis : " + sp + "(artifactId:" + di.getArtifactId() + ")" + "artifactId: " + di.getArtifactId() + ", sha1: " + di.getSha1());
                    }

                    if (StringUtils.isNotBlank(sp) && this.isSupportedFile(new File(sp))) {
                        result = true;
                    }
                }

                return result;
            }
        }
    }
    /**
     * Subclass hook: returning true only adds a debug note and does not exclude the path.
     */
    protected boolean isSkippedPath(String path) {
        return false;
    }
    /**
     * Subclass hook; the default logs the dependency as EUA010.
     */
    protected void reportInvalidPath(DependencyInfo di, String path) {
        this.logMissingArtifact(di);
    }
    private void logMissingArtifact(DependencyInfo di) {
        this.messageQueue.error(MessageCode.EUA010, "(artifactId:" + di.getArtifactId() + ")", "artifactId: " + di.getArtifactId() + ", sha1: " + di.getSha1());
    }
    /**
     * Subclass hook for dependencies backed by several files; the default is the single system
     * path.
     */
    protected List<String> getSystemPaths(DependencyInfo di) {
        return Collections.singletonList(di.getSystemPath());
    }
    @SneakyThrows
    protected final boolean matchesSystemPath(String path, DependencyInfo di) {
        List<String> systemPaths = this.getSystemPaths(di);
        boolean match;
        if (systemPaths != null) {
            match = (new File(di.getSystemPath())).getCanonicalPath().equals((new File(path)).getCanonicalPath());
        } else {
            match = false;
        }

        return match;
    }
    /**
     * First gives each translated result to every dependency whose sha1 equals its match value.
     * Every sha1 group still without a result then gets a new empty one carrying that sha1. For
     * each server element of that sha1, it stores a status and makes sure the vulnerability has an
     * entry in the vulnerable elements, an empty set when the analysis found none.
     */
    private void applyResults(Collection<DependencyInfo> dependencies, Set<VulnerabilityAnalysisResult> resultInfos, Utils utils) {
        Map<String, List<DependencyInfo>> dependenciesMap = utils.groupBySha1(dependencies);
        resultInfos.forEach((resultInfo) -> {
            String sha1 = resultInfo.getMatchValue();
            dependenciesMap.get(sha1).forEach((di) -> {
                di.setVulnerabilityAnalysisResult(resultInfo);
            });
        });

        for (List<DependencyInfo> group : utils.groupBySha1(dependencies).values()) {
            String sha1 = group.iterator().next().getSha1();
            if (group.iterator().next().getVulnerabilityAnalysisResult() == null) {
                VulnerabilityAnalysisResult absentAnalysisResult = new VulnerabilityAnalysisResult();
                absentAnalysisResult.setMatchValue(sha1);
                group.forEach((di) -> {
                    di.setVulnerabilityAnalysisResult(absentAnalysisResult);
                });
            }

            Map<String, Map<String, VulnerabilityAnalysisResult.Status>> elementStatuses = this.analysisResult.second;
            if (this.serverElements.getSha1ToElements().containsKey(sha1)) {
                VulnerabilityAnalysisResult vulnerabilityAnalysisResult = group.iterator().next().getVulnerabilityAnalysisResult();
                this.serverElements.getSha1ToElements().get(sha1).forEach((element) -> {
                    // Elements filed under this sha1 key whose own sha1 differs are ignored.
                    if (element.getSha1().equals(sha1)) {
                        String vulnerability = element.getVulnerability();
                        // The status defaults to SUCCESS; for example, when sha1 X has no recorded
                        // status for vulnerability V, V is stored as SUCCESS.
                        VulnerabilityAnalysisResult.Status status = elementStatuses.getOrDefault(element.getSha1(), new HashMap<>()).getOrDefault(vulnerability, VulnerabilityAnalysisResult.Status.SUCCESS);
                        vulnerabilityAnalysisResult.getVulnerableElementsStatus().put(vulnerability, status);
                        if (!vulnerabilityAnalysisResult.getVulnerableElements().containsKey(vulnerability)) {
                            vulnerabilityAnalysisResult.getVulnerableElements().put(vulnerability, Collections.emptySet());
                        }
                    }

                });
            }
        }
    }
    /**
     * Sends the filtered dependencies to the usage server for vulnerable elements, then to the
     * framework server for the archive callback. Either failure is reported, as EUA025 for
     * OrganizationEUANotEnabledException and EUA020 otherwise, and rethrown as
     * DependencyException. It then narrows the dependencies by runtime scope, records bad
     * elements, checks the target and calls runCapturedAnalysis.
     */
    @SneakyThrows
    private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> fetchVulnerabilityResults(ServerSender viaServer, ServerSender usageServer, String path, Collection<DependencyInfo> filteredDependencies, Utils utils) {
        this.messageQueue.log(":startAnalysis");
        boolean viaDebug = this.config.viaDebug;
        this.listener.advance(viaDebug, this.getStepCount());
        this.listener.advance(viaDebug, this.getStepCount());
        this.messageQueue.infoInNewFile(filteredDependencies, "fsa_filtered.json");
        this.listener.advance(viaDebug, this.getStepCount());
        ArchiveCallback archiveCallback = null;

        try {
            this.messageQueue.safeLogInfo(filteredDependencies, ":App  sendCheckVulnerabilities dependencies:", new LogMessageBuilder());
            this.serverElements = (AnalysisVulnerabilityElements)usageServer.send(filteredDependencies, viaDebug);
            archiveCallback = (ArchiveCallback)viaServer.send(filteredDependencies, viaDebug);
        } catch (Exception e) {
            this.messageQueue.error(e instanceof OrganizationEUANotEnabledException ? MessageCode.EUA025 : MessageCode.EUA020,
                    "",
                    ":sendCheckVulnerabilities:" + e.getMessage());
            throw new DependencyException(":sendCheckVulnerabilities:" + e.getMessage());
        }

        assert archiveCallback != null;

        // Second filtering pass with the server elements. The result goes to the subclass
        // analysis, while dep in analyze keeps the wider list.
        Collection<DependencyInfo> scopedDependencies = this.filterDependencies(filteredDependencies, this.serverElements, path);
        this.listener.advance(viaDebug, this.getStepCount());
        this.recordBadElements(this.serverElements);
        if (this.serverElements != null) {
            this.messageQueue.infoInNewFile(this.serverElements, "app.json");
        }

        this.messageQueue.log(":serverElements Received ");
        // Canonicalized so error messages show the resolved path.
        File target = Utils.toCanonicalFile(path);
        if (!target.exists()) {
            this.failWithFileError(target, " app does not exist.");
        }

        if (! this.isValidTarget(target)) {
            this.failWithFileError(target, " invalid app file type - " + FileNames.typeOf(target.getName()));
        }
        // Creates the work directory before err.txt is wrapped in a FileEntry.
        File errFile = Paths.get(this.config.workDirectory, "err.txt").toFile();
        errFile.getParentFile().mkdirs();

        new FileEntry(errFile);
        
        return this.runCapturedAnalysis(path, scopedDependencies, utils, archiveCallback);
    }
    /**
     * Replaces the process-wide System.err with a null stream around the subclass analysis, so
     * stderr output from any thread during that time is lost.
     */
    @SneakyThrows
    private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> runCapturedAnalysis(String path, Collection<DependencyInfo> scopedDependencies, Utils utils, ArchiveCallback archiveCallback) {
        PrintStream originalErr = System.err;

        Pair result;
        // Silences stderr while the analysis runs
        try (NullPrintStream err = new NullPrintStream()) {
            System.setErr(err);
            // The subclass analysis gets the scoped copies, the server elements, the archive
            // callback and the caller's original dependencies.
            result = this.analyze(scopedDependencies, path, this.serverElements, archiveCallback, this.dependencies, utils);
            this.messageQueue.log(":analysis end ");
        } finally {
            // stderr is restored whether the analysis returns or throws; the null stream itself is
            // closed by try-with-resources.
            System.setErr(originalErr);
        }

        return result;
    }
    /**
     * Logs EUA130 and always ends by throwing DependencyException; an IOException from
     * canonicalizing the path is rethrown through SneakyThrows instead.
     */
    @SneakyThrows
    private void failWithFileError(File target, String msg) {
        String m = "file error " + target.getCanonicalPath() + ": " + msg;
        this.messageQueue.log(MessageCode.EUA130 + ": " + m);
        throw new DependencyException(m);
    }
    /**
     * Subclass hook for target validation; the default accepts any file that isSupportedFile
     * accepts.
     */
    protected boolean isValidTarget(File target) {
        return isSupportedFile(target);
    }
    @Override
    public final void advance(boolean viaDebug, int size) {
        this.listener.advance(viaDebug, size);
    }
    @Override
    public final void update(boolean viaDebug, double increment, int size) {
        this.listener.update(viaDebug, increment, size);
    }
    /**
     * True only for an existing file with positive length; any exception, such as a failed
     * security check, gives false.
     */
    public boolean isNonEmptyFile(File target) {
        boolean isNonEmpty = false;

        try {
            if (target.exists() && target.length() > 0L) {
                isNonEmpty = true;
            }
        } catch (Exception e) {
        }

        return isNonEmpty;
    }
    /**
     * Builds a BadElement from the element and from the artifactId, vulnerability and sha1 of its
     * library entry; analyze writes the collected list to bad_elements.json.
     */
    protected final void recordBadElement(AnalysisLibVulnerableElement api, lorlerix.via.api.vulnerability.mapping.VulnerableElement ve) {
        BadElement badElement = new BadElement(ve, api.getArtifactId(), api.getVulnerability(), api.getSha1());
        this.badElements.add(badElement);
    }
}

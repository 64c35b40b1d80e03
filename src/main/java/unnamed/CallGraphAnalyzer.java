/*
 * Builds a JavaScript call graph for one vulnerability's entry point under a time limit, and
 * records builds that fail or time out. analyzeWithTimeout runs getCallGraph on a worker thread
 * that holds BUILD_LOCK, then waits up to the configured timeout. getCallGraph keeps one graph per
 * entry point and file set in graphCache. It also saves the parse-error targets of that build, so
 * that a later cache hit puts the same errors back into JsAstParser.errorsByThread. buildCallGraph
 * does the build through CallGraphBuilderFactory and can also write a DOT file. On failure, the
 * vulnerability is marked failed in statusByLib and its files are added to the timeout recorder.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import com.ibm.wala.util.viz.DotUtil;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.CallGraphBuilderFactory.JsCallGraph;
import unnamed.CallGraphBuilderFactory.JsCallGraphBuilder;
import unnamed.CallGraphBuilderFactory.CallGraphException;

public final class CallGraphAnalyzer {

    /** Held by each build: the caches, flags and error maps are shared, so builds run one at a time. */
    private static final Object BUILD_LOCK = new Object();

    private final AnalysisConfig config;
    private final VulnerabilityAnalyzerUtils reporter;
    /**
     * Status map per library, passed to markFailure when a build times out or throws.
     */
    private Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusByLib;
    private NodeJsVulnerabilityAnalyzer errorHandler;
    private final LoggerQueueSingleton logger;
    /**
     * Cache key to DOT file name; filled only when DOT output is enabled, and read only for the
     * cache-hit log line.
     */
    private  Map<String, String> dotFiles = new HashMap<>();

    /**
     * Cache key to graph; a build that produced no graph stores null, and that entry still counts
     * as a hit, so the same key is not rebuilt.
     */
    private  Map<String, JsCallGraph> graphCache = new HashMap<>();
    private JavaCallGraphBuilder dotWriter = new JavaCallGraphBuilder();
    /**
     * Cache keys whose build left parse errors, mapped to the union of their error targets;
     * replayed on later cache hits.
     */
    private Map<String, Set<String>> targetsByKey = new HashMap<>();
    /**
     * True when the last build or cache hit carried parse errors; reset in analyzeWithTimeout and
     * before each fresh build.
     */
    boolean buildFailed;

    public CallGraphAnalyzer(AnalysisConfig config, VulnerabilityAnalyzerUtils reporter,
                      Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusByLib,
                      NodeJsVulnerabilityAnalyzer errorHandler
    ) {

        this.config = config;
        this.reporter = reporter;
        this.statusByLib =statusByLib;
        this.errorHandler =errorHandler;
        this.logger = LoggerQueueSingleton.getInstance();
    }



    @SneakyThrows
    private JsCallGraph getCallGraph(final String srcDir, final File topEntryPoint, boolean dotEnabled, Set<File> jsSourceFiles,
                               AnalysisLibVulnerableElement vul, int index, Map<File,Set<File>> timeoutRecorder) {
        try {
            String threadName = Thread.currentThread().getName();
            // Clears the errors of every thread, so afterwards the map holds only what this build
            // reports; builds hold BUILD_LOCK, so none overlap.
            JsAstParser.errorsByThread.clear();
            CallGraphRegistry.setThreadFlag(Thread.currentThread().getName(), false);

            // The cache key is the entry point's path followed by the file set, so a changed
            // set of files builds a new graph.
            String key = topEntryPoint.getPath() + jsSourceFiles;

            if (graphCache.containsKey(key)) {
                // Replays saved targets only when the cached build recorded at least one.
                if (targetsByKey.containsKey(key) && (targetsByKey.get(key).size() > 0)) {
                    buildFailed = true;
                    JsAstParser.errorsByThread.computeIfAbsent(Thread.currentThread().getName(), k -> new HashMap<>()).put(topEntryPoint.getCanonicalPath(), targetsByKey.get(key));
                }

                logger.log(("      done CG from cache, error: " + buildFailed + ",  file:" + dotFiles.get(key)));
                return graphCache.get(key);
            }



            CallGraphRegistry.setThreadFlag(Thread.currentThread().getName(), false);
            // Empties the shared registry before a fresh build so entries from a previous entry
            // point are not carried into this graph.
            CallGraphRegistry.registry.keySet().clear();;
            CallGraphRegistry.registry.values().clear();

            JsCallGraph graph = null;
            buildFailed = false;
            try {
                graph = buildCallGraph(srcDir, topEntryPoint, jsSourceFiles, dotEnabled, vul, index, key, timeoutRecorder);
            } catch (Exception e) {

            }

            // The graph is cached even when null, so a failing key is not retried within this
            // analyzer.
            graphCache.put(key, graph);
            // Merges the per-file error targets into one set stored under the entry point's
            // canonical path; e.g. {a.js:{x,y}, b.js:{y,z}} adds an entry mapping the entry point
            // to {x,y,z}, also kept in targetsByKey.
            if (JsAstParser.errorsByThread.containsKey(Thread.currentThread().getName()) &&
                    (JsAstParser.errorsByThread.get(Thread.currentThread().getName()).keySet().size() > 0)) {
                Set<String> targets = new HashSet<>();

                Map<String, Set<String>> targetsByThread = JsAstParser.errorsByThread.get(threadName);

                if (targetsByThread != null) {

                    targetsByThread.values().forEach(fileTargets -> targets.addAll(fileTargets));

                } else {
                    targets.add("missing targets");
                }


                if (!JsAstParser.errorsByThread.containsKey(Thread.currentThread().getName())) {
                    JsAstParser.errorsByThread.put(Thread.currentThread().getName(), new HashMap<>());
                }
                JsAstParser.errorsByThread.get(Thread.currentThread().getName()).put(topEntryPoint.getCanonicalPath(), targets);
                targetsByKey.put(key, targets);
                buildFailed = true;
            }
            return graph;
        }
        catch (Exception e){
            // Logs the failure with the vulnerability as JSON; the exception is then rethrown
            // unchecked through SneakyThrows.
            String[] errArgs = {"       can not build call graph for:" + topEntryPoint,
                    "CVE:" + new Gson().toJson(vul.getVulnerability())+

                            " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause()};
            logger.log(MessageCode.EUA110  + ": " + String.join(System.lineSeparator(), errArgs));
            throw  e;
    }
    }

    /**
     * Returns the graph, or null when the build failed for a reason other than timeout or
     * out-of-memory; those two are rethrown after recording.
     */
    @SneakyThrows
    final JsCallGraph analyzeWithTimeout(String srcDir, GlobalVulnerabilityAnalysisResult globalResult, AnalysisLibVulnerableElement vul,
                                  int index, Set<File> jsSourceFiles, File topEntryPoint, Map<File,Set<File>> timeoutRecorder) {
        buildFailed = false;
        // Copies the caller's set before adding the entry point, so the caller's set is left
        // unchanged; the entry point thus becomes part of the file set and the cache key.
        Set<File> globalSourceFilesAndModules = Sets.newHashSet(jsSourceFiles);
        globalSourceFilesAndModules.add(topEntryPoint);

        JsCallGraph graph = null;
        ExecutorService executor = Executors.newCachedThreadPool();
        // built on a worker thread so the wait can be bounded by the configured timeout; a build
        // that timed out is cancelled, and the next one waits until it has ended
        Future<JsCallGraph> future = executor.submit(() -> {
            synchronized (BUILD_LOCK) {
                return getCallGraph(srcDir, topEntryPoint, config.dotEnabled, globalSourceFilesAndModules, vul, index, timeoutRecorder);
            }
        });
        try {

            // Timeout, interruption and build exceptions (wrapped as ExecutionException) all fall
            // into the catch below.
            graph = future.get(config.getTimeout(), TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            future.cancel(true);
            logger.log(MessageCode.EUA110+":        can not build call graph for:" + new Gson().toJson(vul)+" main:" +topEntryPoint+
                    " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause());
            VulnerabilityAnalyzerUtils.markFailure(vul, statusByLib);
            VulnerabilityAnalyzerUtils.appendCallGraph(globalResult, vul, "", errorHandler);
            // For timeout or out-of-memory, only the caller's files (without the entry point) are
            // added to the recorder before rethrowing.
            if(NodeJsVulnerabilityAnalyzer.isTimeoutOrOutOfMemory(e) ){
                timeoutRecorder.putIfAbsent(topEntryPoint,new HashSet<>());
                timeoutRecorder.get(topEntryPoint).addAll(jsSourceFiles);
                throw e;
            }
        } finally {
            // Interrupts the worker if it is still running; BUILD_LOCK stays held until that
            // thread actually leaves getCallGraph.
            executor.shutdownNow();
        }
        return graph;
    }
    @SneakyThrows
    private JsCallGraph buildCallGraph(String srcDir,
                                                        File topEntryPoint,
                                                       Set<File> jsSourceFiles,
                                                       boolean dotEnabled, AnalysisLibVulnerableElement vul, int index, String key,
                                                        Map<File,Set<File>> timeoutRecorder)  {

          File sourceDir = new File(srcDir);
        logger.log("      CG main file: " + topEntryPoint);
        logger.safeLogInfo(jsSourceFiles, "      CG sourcefilesAndModules: ");
        // A source path that names a file is replaced by its directory, which the builder uses as
        // the root.
        if (sourceDir.isFile()) {
            sourceDir = sourceDir.getParentFile();
        }


        JsCallGraph graph = null;
        try {
            CallGraphBuilderFactory.prepare(new File(config.outputDir));
            JsCallGraphBuilder builder = CallGraphBuilderFactory.create(sourceDir, Collections.singleton(topEntryPoint), jsSourceFiles);
            logger.log("      try to build CG");
            graph = builder.build(builder.getEntryPoint(), true);
            if(dotEnabled ) {
                logger.log("      : CG done");
                // Example: output dir "out", entry "app.js", vulnerability text "V" and index 2
                // give "out/call_graphapp.jsV.dot_2".
                String fileName = config.outputDir + File.separator + ("call_graph") + topEntryPoint.getName() + vul.getVulnerability() + ".dot";

                fileName = fileName +"_"+index;

                DotUtil.writeDotFile(graph, null, null, fileName);

                dotFiles.put(key, fileName);
            }

        }
        catch(RuntimeException e ){
            NodeJsVulnerabilityAnalyzer.logCallGraphError(e.getMessage());
            timeoutRecorder.putIfAbsent(topEntryPoint,new HashSet<>());
            timeoutRecorder.get(topEntryPoint).addAll(jsSourceFiles);
        }
        catch (CallGraphException ex) {
            NodeJsVulnerabilityAnalyzer.logCallGraphError(ex.getMessage());
            timeoutRecorder.putIfAbsent(topEntryPoint,new HashSet<>());
            timeoutRecorder.get(topEntryPoint).addAll(jsSourceFiles);
        }


        return graph;
    }
}

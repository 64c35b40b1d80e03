/*
 * Sets out the contract that each language's analyzer meets. A caller picks an implementation and
 * calls runAnalysis with a ServerSender, the dependencies and an options map. analyze is the step
 * that returns a Pair: the global analysis result and a nested map of statuses. It takes the
 * dependencies twice, as the collection analyzed and as the original collection, along with the
 * vulnerable elements and a framework callback.
 */
package lorlerix.analysis.vulnerabilities;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.ArchiveCallback;
import unnamed.Pair;

/**
 * An effective-usage analysis: checks which vulnerable elements of the given dependencies an
 * application reaches, attaches the results to the dependencies and returns the issues met.
 */
public interface VulnerabilitiesAnalysis {

    /** Options: appPath, analyzeFrameworks, analyzeFrameworksReference, viaDebug. */
    Collection<String> runAnalysis(ServerSender server, Collection<DependencyInfo> dependencies, Map<String, String> options);

    /**
     * Older form that passes the application path and the debug flag as arguments instead of
     * through the options map; this overload also takes a framework reference file.
     */
    @Deprecated
    Collection<String> runAnalysis(ServerSender server, String path, Collection<DependencyInfo> dependencies, Boolean viaDebug, File reference);

    @Deprecated
    Collection<String> runAnalysis(ServerSender server, String path, Collection<DependencyInfo> dependencies, Boolean viaDebug);

    int getStepCount();

    boolean isViaDebugEnabled();

    void recordBadElements(AnalysisVulnerabilityElements elements);

    boolean isSupportedFile(File file);

    /**
     * The elements argument carries the server's answer, the vulnerable elements by sha1, that the
     * analysis is checked against.
     */
    Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(
            Collection<DependencyInfo> dependencies, String appPath, AnalysisVulnerabilityElements elements,
            ArchiveCallback frameworks, Collection<DependencyInfo> originalDependencies, Utils utils);
}

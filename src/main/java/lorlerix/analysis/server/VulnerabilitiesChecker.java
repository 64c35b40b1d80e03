package lorlerix.analysis.server;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * A sender whose answer is the vulnerable elements of the dependencies, by sha1.
 */
public abstract class VulnerabilitiesChecker extends ServerSender<AnalysisVulnerabilityElements> {
}

/*
 * Holds, in public final fields, an analysis result together with flags saying whether it changed
 * and whether it is complete.
 */
package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

final public class UpdateResult {

    public final boolean changed;
    public final GlobalVulnerabilityAnalysisResult analysisResult;
    public final boolean complete;

    public UpdateResult(boolean changed, boolean complete, GlobalVulnerabilityAnalysisResult analysisResult) {
        this.changed = changed;
        this.complete = complete;
        this.analysisResult = analysisResult;
    }
}

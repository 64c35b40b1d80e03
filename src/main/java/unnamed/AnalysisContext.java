/*
 * Pairs an analysis transformer with a mutable, initially empty map from analysis nodes to their
 * states.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

public final class AnalysisContext {
  public Map<AnalysisNode, AnalysisState> stateByNode = new HashMap<>();
  public AnalysisTransformer analysis;

  public AnalysisContext(AnalysisTransformer analysis) {
    this.analysis = analysis;
  }
}

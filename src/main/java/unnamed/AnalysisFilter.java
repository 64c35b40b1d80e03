package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * AnalysisFilter allows to filter imports and AR classes.
 */
public interface AnalysisFilter {

    /**
     * Decides whether the analyzer should accept the invocation for the given type.
     *
     * @param state      TypeAnalysisState
     * @param artype     AR type
     * @param invocation AR invocation
     * @return true if accepted, false otherwise.
     */
    boolean acceptInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation);

    /**
     * Separate from acceptInvocation, so an implementation may treat a call as neither accepted
     * nor rejected.
     */
    boolean rejectInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation);

    /**
     * Decides whether an import is kept, given the current type analysis state.
     */
    boolean acceptImport(TypeAnalysisState state, Import imprt);

    /**
     * Same decision as acceptImport for callers that have no TypeAnalysisState.
     */
    boolean acceptImportWithoutState(Import imprt);

    /**
     * Decides whether a whole AR file is analysed.
     */
    boolean acceptFile(ARFile arFile);

}

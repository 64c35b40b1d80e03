/*
 * Declares the hooks one analysis supplies: state and transformer creation, per-method processing,
 * file parsing, invocation target resolution, relevance tests for types and invocations, a reset
 * and an enabled flag.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Contract for one pluggable analysis: state creation, parsing, invocation resolution and
 * relevance checks.
 */
public abstract class AnalysisTransformer{

    public abstract AnalysisState createState();
    public abstract Transformer createTransformer(AnalysisNode root);
    public abstract void processMethod(AnalysisState state, ARMethod method);

    /**
     * Declares the checked UnsupportedFileException, so implementations can reject a file and
     * callers must handle it.
     */
    public abstract ARFile parseFile(FileContext fd) throws UnsupportedFileException;
    /**
     * Returns a list, so one invocation can resolve to several targets or to none.
     */
    public abstract List<InvocationTarget> resolveInvocation(ARMethod caller, MethodInvocation invocation, List<Set<ARType>> argTypes);

    public abstract boolean isInvocationRelevant(TypeAnalysisState typeAnalysisState, ARType type, ARInvocation invocation);

    /**
     * Default returns an empty set; subclasses override to supply related types.
     */
    public Set<ARType> getTypeSet(ARType type){ return Collections.emptySet(); }
    /**
     * Implementations drop their state here.
     */
    public abstract void reset();

    public abstract boolean isEnabled();

    public abstract boolean isTypeRelevant(TypeAnalysisState typeAnalysisState, ARInvocation invocation, ARType type);
}

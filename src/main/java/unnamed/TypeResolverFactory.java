/*
 * Turns an AR node into a Transformer over TypeAnalysisState. A subclass supplies the
 * DataFlowVisitor, the node accepts it once to produce a state consumer, and the returned
 * transformer applies that consumer to a copy of each input state.
 */
package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class TypeResolverFactory {
    public final Transformer<TypeAnalysisState> transform(
            AbstractRepresentationNode node, Set<ARFile> files, AnalysisFilter filter, String className) {
        // The visitor runs once, when transform is called, and not each time the transformer is
        // applied.
        @SuppressWarnings("unchecked")
        Consumer<TypeAnalysisState> update = (Consumer<TypeAnalysisState>) node.accept(createResolver(files, filter, className), null);
        return input -> {
            // Working on a clone leaves the caller's input state unchanged, so it can be reused or
            // compared with the result.
            TypeAnalysisState state = input.clone();
            update.accept(state);
            return state;
        };
    }

    abstract DataFlowVisitor createResolver(
            Set<ARFile> files, AnalysisFilter filter, String className);
}

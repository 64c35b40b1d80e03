package org.lorlerix.analysis;

/**
 * Transfer function of a node: maps an input state to an output state.
 */
@FunctionalInterface
public interface Transformer<S extends AnalysisState> {
    S transform(S in);
}

package org.lorlerix.analysis;

/**
 * Lattice element of an analysis: states are joined, cloned and ordered.
 */
public abstract class AnalysisState {

    public abstract void join(AnalysisState other);

    @Override
    public abstract AnalysisState clone();

    public abstract boolean isHigherInLatticeThan(AnalysisState other);
}

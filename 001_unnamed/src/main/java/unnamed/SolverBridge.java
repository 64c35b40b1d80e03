package unnamed;

import java.util.Iterator;

public final class SolverBridge extends FixpointSolver {
  private FlowAnalysis analysis;
  private IntVectorVariable entryNode;

  public SolverBridge(final FlowAnalysis analysis, final EquationSystem system) {
    super(system);
    this.analysis = analysis;
  }

  @Override
  public final void initialize() {
    // Prepares without the default worklist seeding; only users of the entry variable are queued
    // below.
    super.prepare(false);

    // If no entry node was made, entryNode is still null when it is passed here.
    for (final Iterator<?> it = IteratorUtil.toCollection(getEquationSystem().getStatementsThatUse(entryNode)).iterator(); it.hasNext();) {
      final SolverStatement pair = (SolverStatement) it.next();
			addToWorkList((WorkItem) pair);
		}
  }

  @Override
  public final void finish() {
    super.finish();
    // The analysis hook runs after the solver's own finish.
    analysis.reset();
  }

  @Override
  public final SolverVariable makeEdgeVariable(final Object nIn, final Object nOut) {
    final FlowNode  gNIn = (FlowNode)  nIn;
    final FlowNode gNOut = (FlowNode) nOut;

    assert gNIn != null;

    assert gNOut != null;

    // An edge variable belongs to its source node; the target is only checked, when assertions are
    // on.
    return new IntVectorVariable(analysis, gNIn);
  }

  @Override
  public final SolverVariable[] makeStatementArray(int size) {
    return new IntVectorVariable[size];
  }

  @Override
  public final SolverVariable makeNodeVariable(final Object name, final boolean entryPoint) {
    final FlowNode node = (FlowNode)name;
    assert node != null;
    final IntVectorVariable result = new IntVectorVariable(analysis,
    		node);
    // Only the entry variable for graph node 0 is remembered; a later match replaces an earlier
    // one.
    if (entryPoint && node.equals(analysis.graph.getNode(0))) {
			entryNode = result;
		}
    return result;
  }
}

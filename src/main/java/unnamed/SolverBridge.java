/*
 * Dataflow solver for a FlowAnalysis: every node and edge variable is an IntVectorVariable bound
 * to the analysis and a block. The variable for the graph's first node is kept as the entry when
 * that node is an entry point, and the worklist starts with just the statements that use that
 * entry. After the variables are set up, the analysis's reset hook runs.
 */
package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.dataflow.graph.DataflowSolver;
import com.ibm.wala.dataflow.graph.IKilldallFramework;
import com.ibm.wala.fixpoint.AbstractStatement;
import com.ibm.wala.fixpoint.IVariable;
import com.ibm.wala.util.collections.Iterator2Collection;

import java.util.Iterator;

public final class SolverBridge extends DataflowSolver {
  private FlowAnalysis analysis;
  private IntVectorVariable entryVariable;

  public SolverBridge(final FlowAnalysis analysis, final IKilldallFramework<BasicBlock, IntVectorVariable> system) {
    super(system);
    this.analysis = analysis;
  }

  @Override
  public final void initializeWorkList() {
    // The equations must exist before the worklist is seeded, since the uses of entryVariable are
    // looked up in the built fixed-point system.
    super.buildEquations(false, false);

    // If no entry node was made, entryVariable is still null when it is passed here.
    for (final Iterator<?> it = Iterator2Collection.toSet(getFixedPointSystem().getStatementsThatUse(entryVariable)).iterator(); it.hasNext();) {
      final AbstractStatement statement = (AbstractStatement) it.next();
			addToWorkList(statement);
		}
  }

  @Override
  public final void initializeVariables() {
    super.initializeVariables();
    // The analysis hook runs after the solver's own variables are initialized, before iteration.
    analysis.reset();
  }

  @Override
  public final IVariable makeEdgeVariable(final Object src, final Object dst) {
    final BasicBlock source = (BasicBlock) src;
    final BasicBlock target = (BasicBlock) dst;

    assert source != null;

    assert target != null;

    // An edge variable is tied to its source block; the target is only checked to be non-null.
    return new IntVectorVariable(analysis, source);
  }

  @Override
  public final IVariable[] makeStmtRHS(int size) {
    return new IntVectorVariable[size];
  }

  @Override
  public final IVariable makeNodeVariable(final Object graphNode, final boolean entryPoint) {
    final BasicBlock node = (BasicBlock)graphNode;
    assert node != null;
    final IntVectorVariable result = new IntVectorVariable(analysis,
    		node);
    if (entryPoint && node.equals(analysis.graph.getNode(0))) {
			entryVariable = result;
		}
    return result;
  }
}

package unnamed;

import com.ibm.wala.dataflow.graph.AbstractMeetOperator;
import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.fixpoint.UnaryOperator;

/**
 * Supplies the dataflow solver with a meet operator and with per-edge and per-node operators that
 * all delegate to one TransferFunctions object. Monotonicity is always claimed, while
 * distributivity is whatever the transfer functions report.
 */
public final class FlowSystem implements TransferFunctionProvider {
  private final AbstractMeetOperator<IntVectorVariable> meetOperator;
  private final TransferFunctions transferFunctions;
  private FlowAnalysis analysis;

  public FlowSystem(final FlowAnalysis analysis, final TransferFunctions transferFunctions, final AbstractMeetOperator<IntVectorVariable> meetOperator) {
    this.analysis = analysis;
    this.transferFunctions = transferFunctions;
    this.meetOperator = meetOperator;
  }

  @Override
  public final boolean isMonotone() {
    return true;
  }

  @Override
  public final boolean isDistributive() {
    return transferFunctions.isDistributive();
  }

  @Override
  public final AbstractMeetOperator<IntVectorVariable> getMeetOperator() {
    return meetOperator;
  }

  @Override
  public final UnaryOperator<IntVectorVariable> getEdgeTransferFunction(final Object source, final Object target) {
    // Each call builds a fresh operator whose equals is identity, so two calls for the same edge
    // give unequal operators; the nodes passed in must be BasicBlocks, or the cast throws.
    return new EdgeFlow(this, transferFunctions, (BasicBlock) source, (BasicBlock) target);
  }

  @Override
  public final UnaryOperator<IntVectorVariable> getNodeTransferFunction(final Object node) {
    return new NodeFlow(this, transferFunctions, (BasicBlock)node);
  }
}

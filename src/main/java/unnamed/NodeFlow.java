/*
 * Dataflow node operator that applies the node transfer for one fixed basic block and reports to
 * the solver whether the block's output variable changed.
 */
package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.fixpoint.UnaryOperator;

final class NodeFlow extends UnaryOperator<IntVectorVariable> {
  private FlowSystem system;
  private final TransferFunctions transfer;
  private final BasicBlock node;

  NodeFlow(final FlowSystem system, final TransferFunctions transfer,
      final BasicBlock node) {
    this.system = system;
    this.transfer = transfer;
    this.node = node;
  }

  @Override
  public final String toString() {
    return "NODE-FLOW";
  }

  @Override
  public final int hashCode() {
    // Equality is identity, so this block-based hash only spreads entries across buckets, and
    // separate operators for one block are never equal.
    return 9973 * (node.hashCode());
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) {
			return true;
		} else {
			return false;
		}
  }

  @Override
  public final byte evaluate(final IntVectorVariable lhs, final IntVectorVariable rhs) {
    // The node transfer is applied to rhs and the result is written into lhs, so lhs is the
    // output variable.
    final IntVectorVariable result = transfer.applyToNode(rhs, node);

    if (result.sameValue(lhs)) {
			return 0;
		}

    lhs.copyState(result);
    // Returning 1 reports that lhs changed.
    return 1;
  }
}

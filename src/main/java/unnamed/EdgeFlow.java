/*
 * Dataflow edge operator that runs the edge transfer for a fixed source and target block and
 * reports to the solver whether the target variable changed.
 */
package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.fixpoint.UnaryOperator;

final class EdgeFlow extends UnaryOperator<IntVectorVariable> {
  private FlowSystem system;
  private final TransferFunctions transfer;
  private final BasicBlock source;
  private final BasicBlock target;

  EdgeFlow(final FlowSystem system, final TransferFunctions transfer,
      final BasicBlock source, final BasicBlock target) {
    this.system = system;
    this.transfer = transfer;
    this.source = source;
    this.target = target;
  }

  @Override
  public final String toString() {
    return "EDGE-FLOW";
  }

  @Override
  public final int hashCode() {
    // XOR is symmetric, so an edge and its reverse hash alike; equality is identity, so this hash
    // only spreads entries across buckets.
    return 9973 * (source.hashCode() ^ target.hashCode());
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
    // The transfer reads rhs and writes into lhs only when the outcome differs.
    final IntVectorVariable result = transfer.applyToEdge(rhs, this.source,
    		this.target);

    // Returning 0 tells the solver nothing changed, and returning 1 tells it lhs was updated.
    if (result.sameValue(lhs)) {
			return 0;
		}

    lhs.copyState(result);
    return 1;
  }
}

package unnamed;

final class EdgeFlow extends UnaryOperation {
  private FlowSystem system;
  private final TransferFunctions transfer;
  private final FlowNode source;
  private final FlowNode target;

  EdgeFlow(final FlowSystem system, final TransferFunctions transfer,
      final FlowNode source, final FlowNode target) {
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
    // XOR makes the edges a to b and b to a hash the same; equals is identity, so that only
    // affects bucket spread.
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
  public final byte apply(final SolverVariable src, final SolverVariable target) {
    final IntVectorVariable srcBitVec = (IntVectorVariable) src;
    final IntVectorVariable targetBitVec = (IntVectorVariable) target;
    // The transfer reads target and writes into src only when the outcome differs.
    final IntVectorVariable nbv = transfer.applyToEdge(targetBitVec, this.source,
    		this.target);

    if (nbv.sameValue(srcBitVec)) {
			return 0;
		}

    srcBitVec.copyState(nbv);
    return 1;
  }
}

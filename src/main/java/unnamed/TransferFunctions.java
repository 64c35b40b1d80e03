package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;

/**
 * The node and edge transfer of a {@link FlowAnalysis}.
 */
public interface TransferFunctions {
  boolean isDistributive();

  IntVectorVariable applyToNode(IntVectorVariable in, BasicBlock node);

  IntVectorVariable applyToEdge(IntVectorVariable in, BasicBlock source, BasicBlock target);
}

package unnamed;

import com.ibm.wala.dataflow.graph.ITransferFunctionProvider;

/**
 * A transfer-function provider that also tells whether its functions are monotone and
 * distributive.
 */
public interface TransferFunctionProvider extends ITransferFunctionProvider<Object, IntVectorVariable> {
  boolean isMonotone();

  boolean isDistributive();

  @Override
  default boolean hasNodeTransferFunctions() {
    return true;
  }

  @Override
  default boolean hasEdgeTransferFunctions() {
    return true;
  }
}

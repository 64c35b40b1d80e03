package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;

/**
 * Merges the values that several variables hold at one index of a {@link FlowAnalysis} vector.
 */
public interface VectorMergeOperator {
  int merge(int index, int[] values, BasicBlock node);

  int mergeExtra(int index, int[] values, BasicBlock node);

  int initialValue(BasicBlock node);
}

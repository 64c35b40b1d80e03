/*
 * Holds the fixpoint state of one basic block as two int arrays and a count. The arrays start
 * unallocated, grow on demand and never shrink, and copyState and sameValue let a solver copy and
 * compare whole states.
 */
package unnamed;

import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.fixpoint.AbstractVariable;
import java.util.Arrays;

/**
 * The variable of one basic block in a {@link FlowAnalysis}: a vector of values and a vector of
 * extra values, where -1 stands for no value.
 */
public class IntVectorVariable extends AbstractVariable<IntVectorVariable> {
  final FlowAnalysis analysis;
  final BasicBlock node;
  int[] values;
  int[] extraValues;
  int valueCount;

  public IntVectorVariable(final FlowAnalysis analysis, final BasicBlock node) {
    this.analysis = analysis;
    this.node = node;
  }

  void growValues(final int size) {
    values = grow(values, size);
  }

  void growExtraValues(final int size) {
    extraValues = grow(extraValues, size);
  }

  private static int[] grow(final int[] old, final int size) {
    final int from = old == null ? 0 : old.length;
    // A null array becomes a new array of size slots. Otherwise the length becomes max(size, old
    // length), so [5, 7] grown to 4 gives [5, 7, -1, -1], and grown to 1 stays [5, 7].
    final int[] result = old == null ? new int[size] : Arrays.copyOf(old, Math.max(size, from));
    Arrays.fill(result, from, result.length, -1);
    return result;
  }

  int getExtraValue(final int index) {
    // Reading past the end, or from an unallocated array, gives -1.
    return extraValues == null || index >= extraValues.length ? -1 : extraValues[index];
  }

  boolean sameValue(final IntVectorVariable other) {
    return valueCount == other.valueCount && Arrays.equals(values, other.values)
        && Arrays.equals(extraValues, other.extraValues);
  }

  @Override
  public void copyState(final IntVectorVariable other) {
    // The arrays are cloned, so later writes to either variable leave the other one unchanged.
    values = other.values == null ? null : other.values.clone();
    extraValues = other.extraValues == null ? null : other.extraValues.clone();
    valueCount = other.valueCount;
  }
}

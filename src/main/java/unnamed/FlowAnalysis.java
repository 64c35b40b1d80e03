package unnamed;

import com.ibm.wala.cfg.ShrikeCFG;
import com.ibm.wala.core.util.CancelRuntimeException;
import com.ibm.wala.cfg.ShrikeCFG.BasicBlock;
import com.ibm.wala.dataflow.graph.DataflowSolver;
import com.ibm.wala.fixpoint.IVariable;
import com.ibm.wala.util.CancelException;
import com.ibm.wala.util.MonitorUtil.IProgressMonitor;

/**
 * Base class for a dataflow analysis over a {@link ShrikeCFG}. Each
 * {@code BasicBlock} of the graph is assigned an {@link IntVectorVariable}.
 */
public abstract class FlowAnalysis {
  /**
   * The dataflow graph.
   */
  protected final ShrikeCFG graph;

  /**
   * Hook called by the solver when it initializes its variables, before it iterates.
   */
  protected void reset() {
  }

  /**
   * Not set here; solve() dereferences it, so it must be assigned before solve() is called.
   */
  public DataflowSolver<BasicBlock, IntVectorVariable> solver;

  /**
   * Creates a new data flow analyzer, defined over graph <code>g</code>.
   * @param g	A data flow graph
   * @throws IllegalArgumentException	if g is null
   */
  protected FlowAnalysis(final ShrikeCFG g) {
    // Rejects null eagerly so a missing graph fails at construction instead of during solving.
    if (g == null)
      throw new IllegalArgumentException("G is null");

    graph = g;
  }

  /**
   * Runs the solver.
   * @return the solver's result
   */
  public final boolean solve() {
    try {
      // No progress monitor is passed, so the run cannot be cancelled through one.
      return solver.solve((IProgressMonitor)null);
    }
    catch (final CancelException e) {
      // The checked cancel exception is wrapped so callers of solve() need not declare it.
      throw new CancelRuntimeException(e);
    }
  }
  
  /**
   * Merges the extra values of the sources into <code>d</code>, one index
   * at a time, with <code>mergeOperator</code>.
   * 
   * @param d
   *          the variable that receives the merged values
   * @param s
   *          the variables to merge
   * @return true iff <code>d</code> changed
   */
  static boolean mergeExtraValues(final IVariable d, final IVariable [] s,
      final BasicBlock block, final VectorMergeOperator mergeOperator) {
    boolean changed = false;
    final IntVectorVariable dest = (IntVectorVariable) d;
    final IVariable [] source = s;

    // The length comes from the first source that has extra values.
    int length = -1;
    IntVectorVariable sourceVariable;

    // Only source[0] is cast up front; every source must be an IntVectorVariable or the casts
    // throw.
    if (((IntVectorVariable) source[0]).extraValues != null) {
      length = ((IntVectorVariable) source[0]).extraValues.length;
    } else {
      int index = 1;

      // Skips sources that have no extra values; if none has any, length stays -1 and nothing is
      // merged.
      while (index < source.length
          && ((IntVectorVariable) source[index]).extraValues == null) {
				index++;
			}

      if (index < source.length) {
        sourceVariable = (IntVectorVariable) source[index];
        length = sourceVariable.extraValues.length;
      }
    }

    // Needed to create a merged vector
    final int l = length;

    // With l < 0 no source had extra values, dest is left untouched and the result is false.
    if (l >= 0) {
      if (dest.extraValues == null ||
        dest.extraValues.length < l) {
				// Dest is grown only when too short; a longer dest keeps its extra slots past l
				// unmerged.
				dest.growExtraValues(l);
			}

      for (int v = 0; v < l; v++) {
        // Formulate source value vector for merge
        final int[] sourceValues = new int[source.length];

        for (int i = 0; i < source.length; i++) {
					// Every source is read at index v, including sources with no or shorter extra
					// vectors, so getExtraValue must handle those.
					sourceValues[i] = ((IntVectorVariable) source[i]).getExtraValue(v);
				}

        // Merge (for every segment)
        final int mergedValue = mergeOperator.mergeExtra(v,
            sourceValues, block);

        // Take appropriate action to capture changes if any
        if (dest.extraValues[v] == -1) {
          // From -1, only a value other than -1 counts as a change, so writing -1 over -1 never
          // reports one.
          if (mergedValue != -1) {
            changed = true;
            dest.extraValues[v] = mergedValue;
          }
        } else {
          // If there was a change
          if (mergedValue != dest.extraValues[v]) {
            changed = true;
            dest.extraValues[v] = mergedValue;
          }
        }
      }
    }

    return changed;
  }

  /**
   * Merges the values of the sources into <code>d</code>, where a missing or
   * zero source value counts as -1, and then merges the extra values.
   *
   * @return true iff <code>d</code> changed
   */
  static boolean mergeValues(final IVariable d, final IVariable [] s,
      final BasicBlock block, final VectorMergeOperator mergeOperator) {
    boolean changed = false;
    final IntVectorVariable dest = (IntVectorVariable) d;
    final IntVectorVariable first = (IntVectorVariable) s[0];

    // The length comes from the first source that has values.
    int length = -1;

    // Length is the valueCount of the first source with a values array; if none has one, l is -1
    // and the loop below is skipped.
    if (first.values == null) {
      for (int index = 1; index < s.length; index++) {
        final IntVectorVariable sourceVariable = (IntVectorVariable) s[index];
        if (sourceVariable.values != null) {
          length = sourceVariable.valueCount;
          break;
        }
      }
    } else {
      length = first.valueCount;
    }

    final int l = length;

    // Growing dest alone reports a change even if no value differs afterwards.
    if (l >= 0 && (dest.values == null || dest.values.length < l)) {
      dest.growValues(l);
      dest.valueCount = l;
      changed = true;
    }

    for (int v = 0; v < l; v++) {
      // Formulate source value vector for merge
      final int[] sourceValues = new int[s.length];

      for (int i = 0; i < sourceValues.length; i++) {
        final IntVectorVariable sourceVariable = (IntVectorVariable) s[i];
        // A source shorter than v + 1 contributes -1 for that index.
        if (sourceVariable.values != null && sourceVariable.values.length >= v + 1) {
          sourceValues[i] = sourceVariable.values[v];
          // A stored 0 is passed to the operator as -1, so 0 and missing are merged the same way.
          if (sourceValues[i] == 0) {
            sourceValues[i] = -1;
          }
        } else {
          sourceValues[i] = -1;
        }
      }

      final int mergedValue = mergeOperator.merge(v, sourceValues, block);

      if (dest.values[v] == -1) {
        if (mergedValue != -1) {
          changed = true;
          dest.values[v] = mergedValue;
        }
      } else if (mergedValue != dest.values[v]) {
        changed = true;
        dest.values[v] = mergedValue;
      }
    }

    // Non-short-circuit | makes the extra values merge even when the plain values already changed.
    return changed | mergeExtraValues(d, s, block, mergeOperator);
  }

  /**
   * Sets the first value of <code>d</code> to the operator's initial value
   * for <code>block</code>, and then merges the extra values.
   *
   * @return true iff <code>d</code> changed
   */
  static boolean mergeEntry(final IVariable d, final IVariable [] s,
      final BasicBlock block, final VectorMergeOperator mergeOperator) {
    boolean changed = false;
    final IntVectorVariable dest = (IntVectorVariable) d;

    // Dest gets one slot on first use because only index 0 is set here.
    if (dest.values == null) {
      dest.growValues(1);
      dest.valueCount = 1;
    }

    // The initial value ignores the sources; they only feed the extra values merged below.
    final int mergedValue = mergeOperator.initialValue(block);

    if (dest.values[0] == -1) {
      if (mergedValue != -1) {
        changed = true;
        dest.values[0] = mergedValue;
      }
    } else if (mergedValue != dest.values[0]) {
      changed = true;
      dest.values[0] = mergedValue;
    }

    // | rather than || so mergeExtraValues always runs.
    return changed | mergeExtraValues(d, s, block, mergeOperator);
  }
}

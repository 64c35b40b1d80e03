/*
 * Fixed-point operator for lexical accesses. When the solver evaluates it, each access is resolved
 * to the nodes that define its variable, and the subclass's emit turns each definer's lexical key
 * and the access's value number into constraints. Lookups go through static LexicalBuilder helpers
 * with the builder held here. Equality covers the flag, the scope and the bindings in order, so
 * operators for the same accesses can be recognized as duplicates.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstCallGraph.AstCGNode;
import com.ibm.wala.cast.ir.ssa.AstLexicalAccess.Access;
import com.ibm.wala.fixpoint.UnaryOperator;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointsToSetVariable;
import com.ibm.wala.util.collections.Pair;

import java.util.Set;

/**
 * Operator that, when applied, looks up the defining nodes of each lexical
 * access and passes the resulting keys to {@link #emit}.
 */
abstract class LexicalOp extends UnaryOperator<PointsToSetVariable> {
  private LexicalBuilder builder;
  private final boolean flag;
  private final AstCGNode scope;
  private final Access[] bindings;

  private LexicalOp(final LexicalBuilder builder, final AstCGNode scope,
      final Access[] bindings, final boolean flag) {
    this.builder = builder;
    this.scope = scope;
    this.flag = flag;
    this.bindings = bindings;
  }

  final void propagate() {
    // Each binding is resolved against every node that defines it, and emit gets one key per
    // definer with the binding's value number.
    for (final Access binding : bindings) {
      final String variableName = binding.variableName;
      final String definerName = binding.variableDefiner;
      final int valueNumber = binding.valueNumber;
      final Set<CGNode> definers = LexicalBuilder.definersOf(builder, scope,
          Pair.make(variableName, definerName));
      // Prints the definer count to standard error each time propagate runs.
      System.err.println(new StringBuilder("definers ").append(definers.size()).toString());

      for (final CGNode definer : definers) {
        final PointerKey key = LexicalBuilder.lexicalKeyFor(builder, variableName, definerName, definer);
        emit(key, valueNumber);
      }
    }
  }

  protected abstract void emit(final PointerKey key, final int valueNumber);

  @Override
  public String toString() {
    return "lexical op";
  }

  @Override
  public boolean equals(final Object other) {
    if (!(other instanceof LexicalOp)) {
			return false;
		}

    final LexicalOp op = (LexicalOp) other;
    // The flag is part of identity, so operators that differ only in the flag are never equal.
    if (flag != op.flag) {
			return false;
		}

    if (!scope.equals(op.scope)) {
			return false;
		}
    if (bindings.length != op.bindings.length) {
			return false;
		}

    int index = 0;

    while (index < bindings.length) {
      if (!bindings[index].equals(op.bindings[index])) {
				return false;
			}
      index++;
    }

    index = 0;

    while (index < bindings.length) {
      if (!bindings[index].equals(op.bindings[index])) {
				return false;
			}
      index++;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The bindings array must be non-empty, since bindings[0] is read; the product uses the scope
    // and the bindings that equals compares, but not the flag.
    return scope.hashCode()
        * bindings[0].hashCode() * bindings.length;
  }

  @Override
  public final byte evaluate(final PointsToSetVariable lhs, final PointsToSetVariable rhs) {
    // Neither lhs nor rhs is touched, because the effect lies in the constraints that emit adds,
    // so 0 always reports no change for this operator's own variable.
    propagate();
    return 0;
  }

  LexicalOp(final LexicalBuilder builder, final AstCGNode scope,
      final Access[] bindings, final boolean flag, final byte unused) {
    this(builder, scope, bindings, flag);
  }
}

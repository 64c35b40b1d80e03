/*
 * LexicalOp that makes a local value flow into each definer's lexical key. Values the builder
 * reports as invariant add their instance keys directly, and other values use an assign
 * constraint. Definers are found with the outer builder, while keys and constraints come from the
 * inner builder.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstCallGraph.AstCGNode;
import com.ibm.wala.cast.ir.ssa.AstLexicalAccess.Access;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;

final class ValueLexicalOp extends LexicalOp {
  private LexicalBuilder builder;

  ValueLexicalOp(final LexicalBuilder outer, final LexicalBuilder builder, final AstCGNode scope,
      final Access[] bindings) {
    super(outer, scope, bindings, false, (byte) 0);
    this.builder = builder;
  }

  @Override
  protected final void emit(final PointerKey targetKey, final int valueNumber) {
    final PointerKey source = builder.localKey(valueNumber);

    // An invariant value has a known set of instance keys, so they go straight into targetKey and
    // no assign edge is needed.
    if (builder.isInvariant(builder.symbolTable, builder.defUse, valueNumber)) {
      final InstanceKey[] values = builder.invariantContents(valueNumber);
      builder.system.findOrCreatePointsToSet(source);

      for (final InstanceKey value : values) {
        builder.system.findOrCreateIndexForInstanceKey(value);
        builder.system.newConstraint(targetKey, value);
      }
    } else {
			builder.system.newConstraint(targetKey, PropagationCallGraphBuilder.assignOperator, source);
		}
  }
}

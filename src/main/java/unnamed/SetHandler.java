/*
 * Adds an assign constraint between one fixed key and each visited instance-bound key, unless that
 * key's instance represents the null type.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractFieldPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;

final class SetHandler implements Visitor {
  private LexicalBuilder builder;
  private final PointerKey key;

  SetHandler(final LexicalBuilder builder, final PointerKey key) {
    this.builder = builder;
    this.key = key;
  }

  @Override
  public final void visit(final AbstractFieldPointerKey fieldKey) {
    // Ignored instances get no constraint; otherwise the key flows into fieldKey.
    if (!PropagationCallGraphBuilder.representsNullType(fieldKey.getInstanceKey())) {
			// The stored key is the left-hand side, so values flow from fieldKey into it.
			builder.system.newConstraint(key, PropagationCallGraphBuilder.assignOperator, fieldKey);
		}
  }
}

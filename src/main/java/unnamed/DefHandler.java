/*
 * Visitor that makes a fixed pointer key's points-to set flow into each instance-bound field key
 * it visits, through the builder's shared constraint system.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractFieldPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;

final class DefHandler implements Visitor {
  private final PointerKey key;
  private LexicalBuilder builder;

  private DefHandler(final LexicalBuilder builder, final PointerKey key) {
    this.builder = builder;
    this.key = key;
  }

  @Override
  public final void visit(final AbstractFieldPointerKey fieldKey) {
    // Direction is the reverse of SetHandler: here the key flows into fieldKey.
    if (!PropagationCallGraphBuilder.representsNullType(fieldKey.getInstanceKey())) {
			// The assign operator copies the set of key into the set of fieldKey; field keys on
			// null-typed instances get no constraint at all.
			builder.system.newConstraint(fieldKey, PropagationCallGraphBuilder.assignOperator, key);
		}
  }

  DefHandler(final LexicalBuilder builder, final PointerKey key, final byte unused) {
    this(builder, key);
  }
}

/*
 * Visitor that gives each instance-bound field key it visits every instance key of a fixed array,
 * through the builder's shared constraint system, unless the field key's instance represents the
 * null type. The keys are held from construction and reused on every visit, so one handler can be
 * applied to many field keys.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractFieldPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;

final class ArrayDefHandler implements Visitor {
  private final InstanceKey[] keys;
  private LexicalBuilder builder;

  private ArrayDefHandler(final LexicalBuilder builder, final InstanceKey [] keys) {
    this.builder = builder;
    this.keys = keys;
  }

  @Override
  public final void visit(final AbstractFieldPointerKey fieldKey) {
    // Skips ignored instances; otherwise every key becomes an instance constraint on fieldKey, after its
    // index is ensured.
    if (PropagationCallGraphBuilder.representsNullType(fieldKey.getInstanceKey())) {
			return;
		}

    for (final InstanceKey key : keys) {
      builder.system.findOrCreateIndexForInstanceKey(key);
      builder.system.newConstraint(fieldKey, key);
    }
  }

  ArrayDefHandler(final LexicalBuilder builder, final InstanceKey[] keys, final byte unused) {
    this(builder, keys);
  }
}

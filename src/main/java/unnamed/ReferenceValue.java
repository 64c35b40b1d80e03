/*
 * LocatedValue whose value is a second instance key, so two such keys match only when both
 * location and reference match.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

final class ReferenceValue extends LocatedValue {
  private final InstanceKey reference;

  ReferenceValue(final InstanceKey location, final InstanceKey reference) {
    super(location);
    this.reference = reference;
  }

  @Override
  public final Object getValue() {
    return reference;
  }
}

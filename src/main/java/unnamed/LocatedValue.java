/*
 * Field-style pointer key whose instance is a location and whose extra component is a value
 * supplied by subclasses. Equality, hashing and printing combine both parts, and of builds the
 * ReferenceValue form.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractFieldPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

/**
 * Instance-bound key paired with a value; equality covers both.
 */
public abstract class LocatedValue extends AbstractFieldPointerKey {
  static {
    // Runs once, when this class is initialized, before the first key is made.
    new LocatedValueRegistry();
  }

  LocatedValue(final InstanceKey location) {
    super(location);
  }
  
  public abstract Object getValue();

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LocatedValue) {
      final LocatedValue other = (LocatedValue) o;
      if (getValue().equals(other.getValue())
          && getInstanceKey().equals(other.getInstanceKey())) {
				return true;
			}
      return false;
    } else {
			return false;
		}
  }

  @Override
  public int hashCode() {
    // XOR of the two hashes matches equals, which compares both parts; getValue must be non-null
    // for either method to work.
    return getValue().hashCode() ^ getInstanceKey().hashCode();
  }

  @Override
  public String toString() {
    return new StringBuilder("[").append(getInstanceKey()).append("; ").append(
        getValue()).append("]").toString();
  }

  /**
   * The argument order is swapped: the reference comes first and the location second.
   */
  public static LocatedValue of(final InstanceKey reference, final InstanceKey location) {
    return new ReferenceValue(location, reference);
  }
}

/*
 * Pointer key that stands for one instance's catalog and is identified only by its owner, so keys
 * built separately for the same owner act as one key.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.AbstractPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

/**
 * Pointer key for the catalog of an instance; equal for equal owners.
 */
public final class CatalogKey extends AbstractPointerKey {
  private final InstanceKey owner;

  public CatalogKey(final InstanceKey owner) {
    this.owner = owner;
  }

  @Override
  public final boolean equals(final Object o) {
    // The owner must be non-null, since equals and hashCode call it directly.
    if (o instanceof CatalogKey && ((CatalogKey)o).owner.equals(owner)) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return owner.hashCode();
  }

  @Override
  public final String toString() {
    return new StringBuilder("[").append(
        new StringBuilder("catalog of ").append(owner.toString()).toString()).append("]").toString();
  }
}

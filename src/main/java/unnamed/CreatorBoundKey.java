package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.util.collections.CompoundIterator;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.NonNullSingletonIterator;
import com.ibm.wala.util.collections.Pair;

import java.util.Collection;
import java.util.Iterator;

/**
 * Wraps an instance key together with the node that created it.
 */
public final class CreatorBoundKey implements InstanceKey {
  /**
   * The creating node.
   */
  public final CGNode creator;
  private final InstanceKey base;
  private FilteringDispatcher dispatcher;
  private boolean iterating;

  /**
   * Constructor.
   * 
   * @param creator
   *          The creating node.
   * @param base
   *          The wrapped instance key.
   */
  public CreatorBoundKey(final FilteringDispatcher dispatcher,
      final CGNode creator, final InstanceKey base) {
    this.dispatcher = dispatcher;
    this.creator = creator;
    this.base = base;
  }

  // ----------- InstanceKey -----------

  @Override
  public final IClass getConcreteType() {
    return base.getConcreteType();
  }

  @Override
  public final Iterator<Pair<CGNode, NewSiteReference>> getCreationSites(final CallGraph graph) {
    return base.getCreationSites(graph);
  }

  /**
   * Collects the callers of the constructor named by {@code id}. A candidate
   * node whose declaring class name equals {@code id.second} is taken
   * directly; otherwise the callers of the creator-bound keys that value 1
   * of that node points to are followed. A key reached again while its own
   * callers are being collected adds none.
   * 
   * @param id
   *          Names the constructor.
   * @return The corresponding callers.
   */
  @SuppressWarnings("unchecked")
  public final Iterator<CGNode> iterateCallers(final Pair<String, String> id) {
    if (iterating) {
      return EmptyIterator.instance();
    }
    final Collection<CGNode> candidates = dispatcher
        .collectCallers(this, id);
    // Checked only with assertions on; without them an empty result just yields no callers.
    assert candidates != null && !candidates.isEmpty() : "no callers for constructor";

    Iterator<CGNode> callers = EmptyIterator.instance();

    iterating = true;
    for (final CGNode node : candidates) {
      // A candidate declared in the class named by id.second counts as a caller directly.
      if (node.getMethod().getReference().getDeclaringClass().getName()
          .toString().equals(id.snd)) {
        callers = new CompoundIterator<CGNode>(callers,
            new NonNullSingletonIterator<CGNode>(node));
      } else {
        // Otherwise it follows what value 1 of that node points to.
        final PointerKey thisKey = dispatcher.builder.getPointerKeyForLocal(node, 1);
        for (final InstanceKey pointee : dispatcher.builder.getPointerAnalysis()
            .getPointsToSet(thisKey)) {
          // Points-to entries that are not creator-bound keys are skipped.
          if (pointee instanceof CreatorBoundKey) {
            callers = new CompoundIterator<CGNode>(callers,
                ((CreatorBoundKey) pointee).iterateCallers(id));
          }
        }
      }
    }
    iterating = false;

    return callers;
  }

  @Override
  public final int hashCode() {
    // Product of two hashes; consistent with equals over base and creator.
    return base.hashCode() * creator.hashCode();
  }

  @Override
  public final boolean equals(final Object o) {
    if (o instanceof CreatorBoundKey) {
      final CreatorBoundKey other = (CreatorBoundKey) o;
      if (other.base.equals(base)
          && other.creator.equals(creator)) {
				return true;
			}
    }
    return false;
  }

  @Override
  public final String toString() {
    return new StringBuilder("SMIK:").append(
        base).append("@creator:").append(creator).toString();
  }
}

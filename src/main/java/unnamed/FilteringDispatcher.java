package unnamed;

import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.classLoader.ProgramCounter;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKeyFactory;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.Pair;

import java.util.Collection;

/**
 * Instance key factory that wraps the allocation keys of a delegate which
 * pass {@link #accepts} in a {@link CreatorBoundKey} for the allocating node.
 * All other requests go to the delegate unchanged.
 */
public abstract class FilteringDispatcher implements
    InstanceKeyFactory {
  private final InstanceKeyFactory delegate;
  protected final PropagationCallGraphBuilder builder;

  /**
   * Whether an allocation key gets bound to its creator.
   */
  protected abstract boolean accepts(final InstanceKey key);

  @Override
  public final InstanceKey getInstanceKeyForAllocation(final CGNode node, final NewSiteReference allocation) {
    final InstanceKey key = delegate.getInstanceKeyForAllocation(node, allocation);
    // Null keys and keys that fail accepts are returned unwrapped.
    if (key != null && accepts(key)) {
      // The wrapper adds the creating node, so the same base key from two creators gives distinct
      // keys.
      return new CreatorBoundKey(this, node, key);
    }
    return key;
  }

  /**
   * The nodes to search for callers of the constructor named by {@code id}.
   */
  protected abstract Collection<CGNode> collectCallers(final CreatorBoundKey source,
      final Pair<String, String> id);

  @Override
  public final InstanceKey getInstanceKeyForMultiNewArray(final CGNode node, final NewSiteReference allocation, final int dimension) {
    // Array, constant, exception and object keys are never wrapped.
    return delegate.getInstanceKeyForMultiNewArray(node, allocation, dimension);
  }

  @Override
  public final InstanceKey getInstanceKeyForConstant(final TypeReference type, final Object value) {
    return delegate.getInstanceKeyForConstant(type, value);
  }

  @Override
  public final InstanceKey getInstanceKeyForPEI(final CGNode node, final ProgramCounter instruction, final TypeReference type) {
    return delegate.getInstanceKeyForPEI(node, instruction, type);
  }

  @Override
  public final InstanceKey getInstanceKeyForMetadataObject(final Object object, final TypeReference objectType) {
    return delegate.getInstanceKeyForMetadataObject(object, objectType);
  }

  public FilteringDispatcher(final PropagationCallGraphBuilder builder, final InstanceKeyFactory delegate) {
    this.delegate = delegate;
    this.builder = builder;
  }
}

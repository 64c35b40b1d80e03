package unnamed;

import java.util.Collection;

/**
 * Instance key factory that wraps the allocation keys of a delegate which
 * pass {@link #accepts} in a {@link CreatorBoundKey} for the allocating node.
 * All other requests go to the delegate unchanged.
 */
public abstract class FilteringDispatcher implements
    InstanceKeyFactory {
  private final InstanceKeyFactory delegate;
  protected final CallGraphBuilder3 graph;

  /**
   * Whether an allocation key gets bound to its creator.
   */
  protected abstract boolean accepts(final InstanceKey p0);

  @Override
  public final InstanceKey forAllocation(final CallGraphNode node, final Successor value) {
    final InstanceKey key = delegate.forAllocation(node, value);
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
  protected abstract Collection<CallGraphNode> collectCallers(final CreatorBoundKey source,
      final Pair<String, String> id);

  @Override
  public final InstanceKey forArrayAllocation(final CallGraphNode node, final Successor value, final int opcode) {
    // Array, constant, exception and object keys are never wrapped.
    return delegate.forArrayAllocation(node, value, opcode);
  }

  @Override
  public final InstanceKey forConstant(final ConstantValue v, final Object relativeTo) {
    return delegate.forConstant(v, relativeTo);
  }

  @Override
  public final InstanceKey forException(final CallGraphNode mint, final ExceptionSite field, final ConstantValue key) {
    return delegate.forException(mint, field, key);
  }

  @Override
  public final InstanceKey forObject(final Object value, final ConstantValue field) {
    return delegate.forObject(value, field);
  }

  public FilteringDispatcher(final CallGraphBuilder3 graph, final InstanceKeyFactory delegate) {
    this.delegate = delegate;
    this.graph = graph;
  }
}

package unnamed;

/**
 * Instance key for the global object.
 */
public final class GlobalObjectKey implements InstanceKey {
  private final GraphMethod hierarchy;

  /**
   * Constructor.
   */
  public GlobalObjectKey(final GraphMethod hierarchy) {
    this.hierarchy = hierarchy;
  }

  // ----------- InstanceKey -----------

  @Override
  public final GraphMethod getGraphMethod() {
    // All global-object keys share this toString; equality is the inherited one.
    return hierarchy;
  }

  @Override
  public final String toString() {
    return "Global Object";
  }
}

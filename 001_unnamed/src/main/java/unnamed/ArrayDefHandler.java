package unnamed;

final class ArrayDefHandler implements Visitor {
  private final InstanceKey[] keys;
  private LexicalBuilder builder;

  private ArrayDefHandler(final LexicalBuilder builder, final InstanceKey [] keys) {
    this.builder = builder;
    this.keys = keys;
  }

  @Override
  public final void visit(final InstanceBoundKey v) {
    // Skips ignored instances; otherwise every key becomes an instance constraint on v, after its
    // index is ensured.
    if (PropagationRules.isIgnored(v.getInstanceKey())) {
			return;
		}

    for (final InstanceKey key : keys) {
      builder.system.ensureInstanceIndex(key);
      builder.system.addInstanceConstraint(v, key);
    }
  }

  /**
   * The byte argument is unused and only selects this package-visible constructor.
   */
  ArrayDefHandler(final LexicalBuilder builder, final InstanceKey[] keys, final byte unused) {
    this(builder, keys);
  }
}

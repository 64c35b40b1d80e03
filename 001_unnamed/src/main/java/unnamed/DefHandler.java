package unnamed;

final class DefHandler implements Visitor {
  private final PointerKey key;
  private LexicalBuilder builder;

  private DefHandler(final LexicalBuilder builder, final PointerKey key) {
    this.builder = builder;
    this.key = key;
  }

  @Override
  public final void visit(final InstanceBoundKey v) {
    // Direction is the reverse of SetHandler: here the key flows into v.
    if (!PropagationRules.isIgnored(v.getInstanceKey())) {
			builder.system.addAssignConstraint(v, PropagationRules.assignOperator, key);
		}
  }

  /**
   * The byte argument is unused and only exposes the private constructor within the package.
   */
  DefHandler(final LexicalBuilder builder, final PointerKey key, final byte unused) {
    this(builder, key);
  }
}

package unnamed;

final class SetHandler implements Visitor {
  private LexicalBuilder builder;
  private final PointerKey key;

  SetHandler(final LexicalBuilder builder, final PointerKey key) {
    this.builder = builder;
    this.key = key;
  }

  @Override
  public final void visit(final InstanceBoundKey v) {
    // Ignored instances get no constraint; otherwise the key flows into v.
    if (!PropagationRules.isIgnored(v.getInstanceKey())) {
			builder.system.addAssignConstraint(key, PropagationRules.assignOperator, v);
		}
  }
}

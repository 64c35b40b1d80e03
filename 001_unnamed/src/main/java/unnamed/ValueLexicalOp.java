package unnamed;

final class ValueLexicalOp extends LexicalOp {
  private LexicalBuilder builder;

  ValueLexicalOp(final LexicalBuilder outer, final LexicalBuilder builder, final LexicalScope scope,
      final LexicalAccess[] bindings) {
    super(outer, scope, bindings, false, (byte) 0);
    this.builder = builder;
  }

  @Override
  protected final void emit(final PointerKey targetKey, final int mode) {
    final PointerKey source = builder.localKey(mode);

    // Invariant values are added as direct instance constraints; otherwise the source local is
    // linked by an assign constraint.
    if (builder.isInvariant(builder.symbolTable, builder.defUse, mode)) {
      final InstanceKey[] values = builder.invariantContents(mode);
      // The source set is ensured even though the constraints below name only targetKey.
      builder.system.ensurePointsToSet(source);

      for (final InstanceKey value : values) {
        builder.system.ensureInstanceIndex(value);
        builder.system.addInstanceConstraint(targetKey, value);
      }
    } else {
			builder.system.addAssignConstraint(targetKey, PropagationRules.assignOperator, source);
		}
  }
}

package unnamed;

public class AnalysisFactory extends PropagationBuilderBase {
  public AnalysisFactory(final CallGraphBuilder3 builder, final CallGraph2 graph,
      final TypeLookup lookup, final KeyMapping<InstanceKey> universe, final PointerKeyFactory svKeys2,
      final InstanceKeyFactory packedKeys) {
    super(builder, graph, lookup, universe, svKeys2, packedKeys);
  }

  @Override
  public final InstanceKeyFactory createStateFactory() {
    // The state factory keeps a reference back to this factory for its reflective key lookups.
    return new DelegatingAnalysis(this);
  }

  @Override
  public ConstraintVisitor createOperator(final OperatorContext builder) {
    // Each operator context gets a new visitor.
    return new OperatorVisitor(this, builder);
  }
}

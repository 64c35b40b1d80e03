package unnamed;

import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.HeapModel;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKeyFactory;
import com.ibm.wala.ipa.callgraph.propagation.LocalPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerAnalysisImpl;
import com.ibm.wala.ipa.callgraph.propagation.PointerKeyFactory;
import com.ibm.wala.ipa.callgraph.propagation.PointsToMap;
import com.ibm.wala.ipa.callgraph.propagation.PropagationCallGraphBuilder;
import com.ibm.wala.util.intset.MutableMapping;

public class AnalysisFactory extends PointerAnalysisImpl {
  /**
   * The pointer-key factory this analysis was made with.
   */
  final PointerKeyFactory keyFactory;

  /**
   * The heap model of this analysis, for {@link DelegatingAnalysis} to extend.
   */
  class StateFactoryBase extends HModel {
  }

  public AnalysisFactory(final PropagationCallGraphBuilder builder, final CallGraph graph,
      final PointsToMap lookup, final MutableMapping<InstanceKey> universe, final PointerKeyFactory svKeys2,
      final InstanceKeyFactory packedKeys) {
    super(builder, graph, lookup, universe, svKeys2, packedKeys);
    keyFactory = svKeys2;
  }

  @Override
  public final HeapModel makeHeapModel() {
    // The state factory keeps a reference back to this factory for its reflective key lookups.
    return new DelegatingAnalysis(this);
  }

  @Override
  public ImplicitPointsToSetVisitor makeImplicitPointsToVisitor(final LocalPointerKey builder) {
    // Each operator context gets a new visitor.
    return new OperatorVisitor(this, builder);
  }
}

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

public class AstPointerAnalysis extends PointerAnalysisImpl {
  /**
   * The pointer-key factory this analysis was made with.
   */
  final PointerKeyFactory keyFactory;

  /**
   * The heap model of this analysis, for {@link DelegatingHeapModel} to extend.
   */
  class HeapModelBase extends HModel {
  }

  public AstPointerAnalysis(final PropagationCallGraphBuilder builder, final CallGraph graph,
      final PointsToMap pointsToMap, final MutableMapping<InstanceKey> instanceKeys, final PointerKeyFactory pointerKeys,
      final InstanceKeyFactory instanceKeyFactory) {
    super(builder, graph, pointsToMap, instanceKeys, pointerKeys, instanceKeyFactory);
    keyFactory = pointerKeys;
  }

  @Override
  public final HeapModel makeHeapModel() {
    // The heap model keeps a reference back to this analysis for its reflective key lookups.
    return new DelegatingHeapModel(this);
  }

  @Override
  public ImplicitPointsToSetVisitor makeImplicitPointsToVisitor(final LocalPointerKey lhs) {
    // Each operator context gets a new visitor.
    return new OperatorVisitor(this, lhs);
  }
}

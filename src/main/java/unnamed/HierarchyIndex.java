package unnamed;

import com.ibm.wala.analysis.reflection.AbstractReflectionInterpreter;
import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.classLoader.SyntheticMethod;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.IAnalysisCacheView;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.ipa.summaries.SummarizedMethod;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.IRView;
import com.ibm.wala.ssa.ISSABasicBlock;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.SSANewInstruction;
import com.ibm.wala.types.FieldReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.HashSetFactory;
import java.util.List;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HierarchyIndex extends AbstractReflectionInterpreter {
   /**
    * Keyed by node. The set holds the constant values of members added through recordFactoryType, and
    * duplicates are rejected there.
    */
   private final Map<Context, Set<TypeReference>> dependentsByKey;
   /**
    * Collectors are created lazily and cached per key. A LinkedHashMap keeps them in insertion
    * order.
    */
   private final Map<Context, Collector> collectorsByKey = new LinkedHashMap();

   public HierarchyIndex(AnalysisOptions classModel, IAnalysisCacheView resultFactory) {
      this.dependentsByKey = new LinkedHashMap();

      this.options = classModel;
      this.cache = resultFactory;
   }

   @Override
   public final IR getIR(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         // The collector is reused on later calls, so results for the same node share one
         // collector.
         return this.cache.getIR(collector, graphNode.getContext());
      }
   }

   @Override
   public final IRView getIRView(CGNode graphNode) {
      return this.getIR(graphNode);
   }

   private Set<TypeReference> getDependents(Context key) {
      return this.dependentsByKey.get(key);
   }

   @Override
   public final boolean understands(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else if (graphNode.getMethod().isSynthetic() && ((SyntheticMethod) graphNode.getMethod()).isFactoryMethod()) {
         Set<TypeReference> dependents = this.getDependents(graphNode.getContext());
         // A node counts as understood only if its method is a factory method and recordFactoryType
         // has been called for its key. An empty set cannot occur, since any set that is created
         // gets a member added right away.
         return dependents != null;
      } else {
         return false;
      }
   }

   @Override
   public final Iterator<NewSiteReference> iterateNewSites(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         // A set removes duplicate targets. The 5 is a size passed to make.
         HashSet successors = HashSetFactory.make(5);

         for (SSAInstruction instruction : collector.getInstructions()) {
            // Assumes every collected instruction is an SSANewInstruction. Any other type would
            // make this cast throw.
            successors.add(((SSANewInstruction) instruction).getNewSite());
         }

         return successors.iterator();
      }
   }

   @Override
   public final Iterator<CallSiteReference> iterateCallSites(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         return new WrappedIterator(this, collector.edges.iterator());
      }
   }

   @Override
   public final boolean recordFactoryType(CGNode graphNode, IClass klass) {
      if (klass == null) {
         throw new IllegalArgumentException("klass is null");
      } else if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         IClassHierarchy callgraph = graphNode.getClassHierarchy();
         Context key = graphNode.getContext();
         TypeReference constantValue = klass.getReference();
         Set<TypeReference> set = this.dependentsByKey.get(key);

         if (set == null) {
            set = HashSetFactory.make(2);
            this.dependentsByKey.put(key, set);
         }

         // A repeated member returns false and leaves both the set and the collector untouched.
         if (set.contains(constantValue)) {
            return false;
         } else {
            set.add(constantValue);
            Collector collector = this.collectorsByKey.get(key);

            // an existing collector is refreshed so the new member becomes visible
            if (collector != null) {
               // Collectors created before this call already copied the dependents, so the new
               // member must be pushed into them explicitly. If no collector exists yet, the one
               // created later picks up the whole set.
               collector.addMembers(typeRef2TypeAbstraction(callgraph, constantValue));
               this.cache.invalidate(collector, key);
            }

            return true;
         }
      }
   }

   private Collector getOrCreateCollector(CGNode graphNode) {
      Collector collector = this.collectorsByKey.get(graphNode.getContext());

      if (collector == null) {
         Set<TypeReference> set = this.getDependents(graphNode.getContext());
         // The dependent set may be null here if recordFactoryType was never called for this key. The
         // cast requires the node's method to be a SummarizedMethod.
         collector = new Collector(this, (SummarizedMethod) graphNode.getMethod(), graphNode.getContext(), set);
         this.collectorsByKey.put(graphNode.getContext(), collector);
      }

      return collector;
   }

   @Override
   public final int getNumberOfStatements(CGNode graphNode) {
      return getIR(graphNode).getInstructions().length;
   }

   @Override
   public final ControlFlowGraph<SSAInstruction, ISSABasicBlock> getCFG(CGNode graphNode) {
      return getIR(graphNode).getControlFlowGraph();
   }

   @Override
   public final Iterator<FieldReference> iterateFieldsRead(CGNode graphNode) {
      return EmptyIterator.instance();
   }

   @Override
   public final Iterator<FieldReference> iterateFieldsWritten(CGNode graphNode) {
      return EmptyIterator.instance();
   }

   /**
    * The synthetic factory method of one context: allocates each type recorded for the context.
    */
   final class Collector extends SpecializedMethod {
      final List<SSAInstruction> edges = calls;

      Collector(HierarchyIndex owner, SummarizedMethod method, Context context, Set<TypeReference> types) {
         super(method, method.getDeclaringClass(), method.isStatic(), true);
         if (types != null) {
            for (TypeReference type : types) {
               addStatementsForConcreteSimpleType(type);
            }
         }
      }

      List<SSAInstruction> getInstructions() {
         return allocations;
      }

      void addMembers(TypeAbstraction type) {
         addStatementsForConcreteSimpleType(type.getTypeReference());
      }
   }

   @Override
   public final DefUse getDU(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         IR programInstruction = this.getIR(graphNode);
         return this.cache.getDefUse(programInstruction);
      }
   }

}

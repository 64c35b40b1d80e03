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
   private final Map<Context, Set<TypeReference>> typesByContext;
   /**
    * Factory methods are created lazily and cached per key. A LinkedHashMap keeps them in insertion
    * order.
    */
   private final Map<Context, FactoryMethod> factoryMethodsByContext = new LinkedHashMap();

   public HierarchyIndex(AnalysisOptions options, IAnalysisCacheView cache) {
      this.typesByContext = new LinkedHashMap();

      this.options = options;
      this.cache = cache;
   }

   @Override
   public final IR getIR(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         FactoryMethod factoryMethod = this.getOrCreateFactoryMethod(graphNode);
         // The factory method is reused on later calls, so results for the same node share one
         // factory method.
         return this.cache.getIR(factoryMethod, graphNode.getContext());
      }
   }

   @Override
   public final IRView getIRView(CGNode graphNode) {
      return this.getIR(graphNode);
   }

   private Set<TypeReference> getRecordedTypes(Context key) {
      return this.typesByContext.get(key);
   }

   @Override
   public final boolean understands(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else if (graphNode.getMethod().isSynthetic() && ((SyntheticMethod) graphNode.getMethod()).isFactoryMethod()) {
         Set<TypeReference> recordedTypes = this.getRecordedTypes(graphNode.getContext());
         // A node counts as understood only if its method is a factory method and recordFactoryType
         // has been called for its key. An empty set cannot occur, since any set that is created
         // gets a member added right away.
         return recordedTypes != null;
      } else {
         return false;
      }
   }

   @Override
   public final Iterator<NewSiteReference> iterateNewSites(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         FactoryMethod factoryMethod = this.getOrCreateFactoryMethod(graphNode);
         // A set removes duplicate targets. The 5 is a size passed to make.
         HashSet newSites = HashSetFactory.make(5);

         for (SSAInstruction instruction : factoryMethod.getAllocations()) {
            // Assumes every collected instruction is an SSANewInstruction. Any other type would
            // make this cast throw.
            newSites.add(((SSANewInstruction) instruction).getNewSite());
         }

         return newSites.iterator();
      }
   }

   @Override
   public final Iterator<CallSiteReference> iterateCallSites(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         FactoryMethod factoryMethod = this.getOrCreateFactoryMethod(graphNode);
         return new WrappedIterator(this, factoryMethod.callInstructions.iterator());
      }
   }

   @Override
   public final boolean recordFactoryType(CGNode graphNode, IClass klass) {
      if (klass == null) {
         throw new IllegalArgumentException("klass is null");
      } else if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         IClassHierarchy classHierarchy = graphNode.getClassHierarchy();
         Context key = graphNode.getContext();
         TypeReference type = klass.getReference();
         Set<TypeReference> set = this.typesByContext.get(key);

         if (set == null) {
            set = HashSetFactory.make(2);
            this.typesByContext.put(key, set);
         }

         // A repeated member returns false and leaves both the set and the factory method untouched.
         if (set.contains(type)) {
            return false;
         } else {
            set.add(type);
            FactoryMethod factoryMethod = this.factoryMethodsByContext.get(key);

            // an existing factory method is refreshed so the new member becomes visible
            if (factoryMethod != null) {
               // Factory methods created before this call already copied the recorded types, so the new
               // member must be pushed into them explicitly. If no factory method exists yet, the one
               // created later picks up the whole set.
               factoryMethod.addAllocation(typeRef2TypeAbstraction(classHierarchy, type));
               this.cache.invalidate(factoryMethod, key);
            }

            return true;
         }
      }
   }

   private FactoryMethod getOrCreateFactoryMethod(CGNode graphNode) {
      FactoryMethod factoryMethod = this.factoryMethodsByContext.get(graphNode.getContext());

      if (factoryMethod == null) {
         Set<TypeReference> set = this.getRecordedTypes(graphNode.getContext());
         // The dependent set may be null here if recordFactoryType was never called for this key. The
         // cast requires the node's method to be a SummarizedMethod.
         factoryMethod = new FactoryMethod(this, (SummarizedMethod) graphNode.getMethod(), graphNode.getContext(), set);
         this.factoryMethodsByContext.put(graphNode.getContext(), factoryMethod);
      }

      return factoryMethod;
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
   final class FactoryMethod extends SpecializedMethod {
      final List<SSAInstruction> callInstructions = calls;

      FactoryMethod(HierarchyIndex owner, SummarizedMethod method, Context context, Set<TypeReference> types) {
         super(method, method.getDeclaringClass(), method.isStatic(), true);
         if (types != null) {
            for (TypeReference type : types) {
               addStatementsForConcreteSimpleType(type);
            }
         }
      }

      List<SSAInstruction> getAllocations() {
         return allocations;
      }

      void addAllocation(TypeAbstraction type) {
         addStatementsForConcreteSimpleType(type.getTypeReference());
      }
   }

   @Override
   public final DefUse getDU(CGNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         return this.cache.getDefUse(this.getIR(graphNode));
      }
   }

}

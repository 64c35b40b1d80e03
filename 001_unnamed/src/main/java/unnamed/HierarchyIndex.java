package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HierarchyIndex extends BaseIndex {
   /**
    * Keyed by node. The set holds the constant values of members added through addMember, and
    * duplicates are rejected there.
    */
   private final Map<NodeKey, Set<ConstantValue>> dependentsByKey;
   /**
    * Collectors are created lazily and cached per key. A LinkedHashMap keeps them in insertion
    * order.
    */
   private final Map<NodeKey, Collector> collectorsByKey = new LinkedHashMap();

   public HierarchyIndex(ClassModel classModel, ResultFactory resultFactory) {
      this.dependentsByKey = new LinkedHashMap();

      this.classModel = classModel;
      this.resultFactory = resultFactory;
   }

   @Override
   public final ProgramInstruction getProgramInstruction(CallGraphNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         // The collector is reused on later calls, so results for the same node share one
         // collector.
         return this.resultFactory.create(collector, graphNode.getKey());
      }
   }

   @Override
   public final BaseResult getBaseResult(CallGraphNode graphNode) {
      return this.getProgramInstruction(graphNode);
   }

   private Set<ConstantValue> getDependents(NodeKey key) {
      return this.dependentsByKey.get(key);
   }

   @Override
   public final boolean hasDependents(CallGraphNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else if (graphNode.getInfo().isClassInfo() && ((ExtendedClassInfo) graphNode.getInfo()).isDependent) {
         Set<ConstantValue> dependents = this.getDependents(graphNode.getKey());
         // A node counts as having dependents only if it is a dependent class info and addMember
         // has been called for its key. An empty set cannot occur, since any set that is created
         // gets a member added right away.
         return dependents != null;
      } else {
         return false;
      }
   }

   @Override
   public final Iterator<Successor> getSuccessors(CallGraphNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         // A set removes duplicate targets. The 5 is a size passed to createSet.
         HashSet successors = CommandResolver.createSet(5);

         for (Instruction instruction : collector.getInstructions()) {
            // Assumes every collected instruction is a ReferenceInstruction. Any other type would
            // make this cast throw.
            successors.add(((ReferenceInstruction) instruction).target);
         }

         return successors.iterator();
      }
   }

   @Override
   public final Iterator<CallGraphEdge> getEdges(CallGraphNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         Collector collector = this.getOrCreateCollector(graphNode);
         return new WrappedIterator(this, collector.edges.iterator());
      }
   }

   @Override
   public final boolean addMember(CallGraphNode graphNode, GraphMethod klass) {
      if (klass == null) {
         throw new IllegalArgumentException("klass is null");
      } else if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         CallGraph3 callgraph = graphNode.getInfo().getGraph();
         NodeKey key = graphNode.getKey();
         ConstantValue constantValue = klass.getConstantValue();
         Set<ConstantValue> set = this.dependentsByKey.get(key);

         if (set == null) {
            set = CommandResolver.createSet(2);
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
               collector.addMembers(buildMember(callgraph, constantValue));
               this.resultFactory.update(collector, key);
            }

            return true;
         }
      }
   }

   private Collector getOrCreateCollector(CallGraphNode graphNode) {
      Collector collector = this.collectorsByKey.get(graphNode.getKey());

      if (collector == null) {
         Set<ConstantValue> set = this.getDependents(graphNode.getKey());
         // The dependent set may be null here if addMember was never called for this key. The cast
         // requires the node's info to be a ClassInfo.
         collector = new Collector(this, (ClassInfo) graphNode.getInfo(), graphNode.getKey(), set);
         this.collectorsByKey.put(graphNode.getKey(), collector);
      }

      return collector;
   }

   @Override
   public final ResultWrapper getResult(CallGraphNode graphNode) {
      if (graphNode == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         ProgramInstruction programInstruction = this.getProgramInstruction(graphNode);
         return this.resultFactory.wrap(programInstruction);
      }
   }

}

package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Builder for collecting {@link org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode}s and
 * {@link org.lorlerix.analysis.ar.nodes.ARType}s identified during the analysis.
 */
public final class NodeListBuilder {

   final List<AbstractRepresentationNode> nodes;
   final List<ARType> types;
   /**
    * outputNodes holds only the initial nodes; merge and addNodes never change it.
    */
   public final List<AbstractRepresentationNode> outputNodes;

   private NodeListBuilder(List<AbstractRepresentationNode> nodes, List<ARType> types,
                           List<AbstractRepresentationNode> outputNodes) {
      this.nodes = nodes;
      this.types = types;
      this.outputNodes = outputNodes;
   }

   @SafeVarargs private static <T> List<T> listOf(T... items) {
      // Returns a growable copy, unlike the fixed-size view Arrays.asList gives on its own.
      final List<T> res = new ArrayList<>(items.length);
      res.addAll(Arrays.asList(items));
      return res;
   }

   /**
    * Factory method for creating an instance of {@link NodeListBuilder}
    *
    * @param initial A starting {@link List} of {@link AbstractRepresentationNode}s
    * @param <T> A {@link AbstractRepresentationNode} subclass
    * @return A new instance of {@link NodeListBuilder}
    */
   public static <T extends AbstractRepresentationNode> NodeListBuilder fromList(
         final List<T> initial) {
      // The stream builds a new list, so later changes to initial do not reach outputNodes.
      final List<AbstractRepresentationNode> initList =
            initial.stream().map(x -> (AbstractRepresentationNode) x).collect(Collectors.toList());
      return new NodeListBuilder(new ArrayList<>(), new ArrayList<>(), initList);
   }

   public static NodeListBuilder fromNodes(final AbstractRepresentationNode... initial) {
      return fromList(listOf(initial));
   }

   public final NodeListBuilder addTypes(final List<ARType> newTypes) {
      types.addAll(newTypes);
      return this;
   }

   public final NodeListBuilder addNodes(final List<AbstractRepresentationNode> newNodes) {
      nodes.addAll(newNodes);
      return this;
   }

   /**
    * Appends the other builder's nodes and types, duplicates included, but leaves outputNodes
    * unchanged; other itself is not modified.
    */
   public final void merge(final NodeListBuilder other) {
      addNodes(other.nodes);
      addTypes(other.types);
   }
}

/*
 * Searches a Graph depth-first from source for a node accepted by goalTest, or equal to target
 * when goalTest is null, and returns the node list from source to it, or null. predecessors links
 * each discovered node to the node that last pushed it, and isPathValid and reconstructPath follow
 * these links back to source. With pathFilter set, a matching node counts only if three
 * consecutive nodes on its path pass the filter; otherwise the search continues.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

public final class GraphPathFinder<T> {

    private Graph<T> graph;
    public TriPredicate<T, T, T> pathFilter;
    public BiPredicate<T, T> goalTest;

    public GraphPathFinder(final Graph<T> graph) {
        this.graph = graph;
    }

    public final List<T> findPath(final T source, final T target) {
        Map<T, T> predecessors = new HashMap<>();
        Stack<T> open = new Stack<>();
        Set<T> closed = new HashSet<>();
        open.add(source);
        while (!open.isEmpty()) {
            T nodeObject = open.pop();
            boolean goalTestPassed = goalTest != null ? goalTest.test(nodeObject, target) : nodeObject.equals(target);
            // The filter walks back from the matched node.
            if (goalTestPassed && isPathValid(source, nodeObject, predecessors)) {
                return reconstructPath(source, nodeObject, predecessors);
            }
            final T node = nodeObject;
            Set<T> neighbours = graph.getNeighbours(nodeObject);
            if (neighbours == null) {
                neighbours = Collections.emptySet();
            }

            // Closed nodes and self-loops are skipped; a node still on the stack may be pushed
            // again, which overwrites its predecessor.
            Set<T> filteredNeighbours = neighbours.stream().filter(n -> !closed.contains(n) && !(node.equals(n))).collect(Collectors.toSet());
            filteredNeighbours.forEach(n -> predecessors.put(n, nodeObject));
            open.addAll(filteredNeighbours);
            closed.add(nodeObject);
        }
        return null;
    }

    private boolean isPathValid(T source, T target, Map<T, T> predecessors) {
        if (pathFilter != null) {
            T nodeObject = null;
            T previousNode = target;
            while (!source.equals(previousNode)) {
                final T previous = nodeObject;
                nodeObject = previousNode;
                previousNode = predecessors.get(nodeObject);
                // Triples are tested in source-to-target order: for path S, A, B, T it tries (A,
                // B, T) and then (S, A, B). A path of one or two nodes has no triple, so it fails.
                if (nodeObject != null && previous != null && pathFilter.test(previousNode, nodeObject, previous)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Prepends predecessors until source is reached, so the chain S, A, T comes back as [S, A, T].
     */
    private static List reconstructPath(final Object source, final Object target, final Map predecessors) {
        Object nodeObject = target;
        List result = Lists.newArrayList(nodeObject);
        while (!source.equals(nodeObject)) {
            nodeObject = predecessors.get(nodeObject);
            result.add(0, nodeObject);
        }
        return result;
    }
}

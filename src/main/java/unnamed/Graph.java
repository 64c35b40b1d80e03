package unnamed;

import java.util.Set;

/**
 * Adjacency source for GraphPathFinder; null neighbour sets are treated as empty there.
 */
public interface Graph<T> {
	/**
	 * Returns all nodes adjacent to the given node.
	 *
	 * @param node node from the graph
	 * @return node(s) that are adjacent
	 */
	Set<T> getNeighbours(T node);
}

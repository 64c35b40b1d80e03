package unnamed;

import java.util.HashSet;
import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Finds a call path from a type to a type matching an element, along the recorded call sites.
 */
public final class PathFinder {

    /**
     * @return the types from the start to the matching one, or null when none is reached
     */
    public List<ARType> findPaths(ARType from, ElementReference element) {
        GraphPathFinder<ARType> finder = new GraphPathFinder<>(type -> new HashSet<>(type.getTargets()));
        finder.goalTest = (type, target) -> element.matches(type);
        return finder.findPath(from, null);
    }
}

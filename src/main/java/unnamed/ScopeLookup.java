package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Finds the scope that declares a name, as seen from a type.
 */
public final class ScopeLookup {

    private ScopeLookup() {
    }

    /**
     * Walks from the type up through its parents; the first whose scope holds the name wins, null
     * when none does.
     */
    public static ARType find(ARType scope, String name) {
        for (ARType current = scope; current != null; current = current.getParent()) {
            if (current.getScope().contains(name)) {
                return current;
            }
        }
        return null;
    }

    public static ARType lookup(ARType scope, String name) {
        return find(scope, name);
    }
}

package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A mapping to add to the callee's state when a call is entered: in type, name may be values.
 */
public final class InvocationTarget {
    public final ARType type;
    public final String name;
    public final Set<ARType> values;

    public InvocationTarget(ARType type, String name, Set<ARType> values) {
        this.type = type;
        this.name = name;
        this.values = values;
    }
}

/*
 * Pairs a name with a set of types and compares and hashes by both, so it can serve as a set
 * element or map key as long as the held set is not changed.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A name and the types it may refer to.
 */
public final class NameMapping {
    public final String name;
    public final Set<ARType> types;

    public NameMapping(String name, Set<ARType> types) {
        this.name = name;
        this.types = types;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameMapping && Objects.equals(name, ((NameMapping) o).name)
                && Objects.equals(types, ((NameMapping) o).types);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, types);
    }
}

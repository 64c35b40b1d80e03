package org.lorlerix.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Exit of a type's code; its targets are the return points after each call of the type.
 */
public class ARTypeExit {
    private final ARType type;
    private final Set<AbstractRepresentationNode> targets = new LinkedHashSet<>();
    private ARTypeEntry entry;

    public ARTypeExit(ARType type) {
        this.type = type;
    }

    public ARType getType() {
        return type;
    }

    public Set<AbstractRepresentationNode> getTargets() {
        return targets;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public void setEntry(ARTypeEntry entry) {
        this.entry = entry;
    }
}

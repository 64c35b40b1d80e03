package org.lorlerix.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entry of a type's code; it knows the invocations that call the type.
 */
public class ARTypeEntry {
    private final ARType type;
    private final ARTypeExit exit;
    private final Set<ARInvocation> callers = new LinkedHashSet<>();

    public ARTypeEntry(ARType type, ARTypeExit exit) {
        this.type = type;
        this.exit = exit;
    }

    public ARType getType() {
        return type;
    }

    public Set<ARInvocation> getCallers() {
        return callers;
    }

    /**
     * The caller's successors are where the type's exit returns to.
     */
    public void addCaller(ARInvocation caller) {
        callers.add(caller);
        if (caller.getSuccessors() != null) {
            caller.getSuccessors().forEach(s -> exit.getTargets().add((AbstractRepresentationNode) s));
        }
    }
}

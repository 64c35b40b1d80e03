package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * Name of a value passed between the nodes of a type; equal by name.
 */
public final class VariableName {
    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableName && Objects.equals(name, ((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Wraps a type with an int id so that one type can appear as several distinct types. The wrapper's
 * name and parent are copied from the wrapped type.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A type told apart by an id, such as a collection created at one call position.
 */
public class TypeWithId extends ARType {
    private final ARType type;
    private final int typeId;

    public TypeWithId(ARType type, int typeId) {
        this.type = type;
        this.typeId = typeId;
        this.name = type.getName();
        this.parent = type.getParent();
    }

    public ARType getType() {
        return type;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        // Visitors are sent to the wrapped type, so they never see the wrapper itself.
        return type.accept(visitor, r);
    }

    @Override
    public boolean equals(Object o) {
        // The same type with ids 1 and 2 gives two unequal wrappers, while equal types with the
        // same id are equal.
        return o instanceof TypeWithId && type.equals(((TypeWithId) o).type) && typeId == ((TypeWithId) o).typeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, typeId);
    }
}

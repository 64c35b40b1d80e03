package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A place where a type is found: a file and a position in it.
 */
public final class Location {
    private final String filepath;
    private final Position position;

    public Location(String filepath, Position position) {
        this.filepath = filepath;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && Objects.equals(filepath, ((Location) o).filepath)
                && Objects.equals(position, ((Location) o).position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filepath, position);
    }
}

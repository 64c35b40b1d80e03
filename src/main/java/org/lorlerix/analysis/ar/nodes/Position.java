/*
 * Line and column of a node, compared by both values; no setter changes them after construction.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Line and column of a node in its source file.
 */
public final class Position {
    private int line;
    private int column;

    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).line == line && ((Position) o).column == column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }

    @Override
    public String toString() {
        // Formats as "line:column", for example "12:4".
        return line + ":" + column;
    }
}

package org.lorlerix.analysis;

/**
 * Visit mark of a graph node.
 */
public enum Color {
    WHITE, GRAY, BLACK
}

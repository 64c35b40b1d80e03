/*
 * Boolean constant node; no constructor assigns value, so it stays null until set.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Literal of a boolean.
 */
public class BooleanLiteral extends Literal {
    Boolean value;

    public BooleanLiteral() {
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}

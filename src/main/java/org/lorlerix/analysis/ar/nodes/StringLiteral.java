/*
 * String constant node; value stays null until assigned, since no constructor sets it.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Literal of a string.
 */
public class StringLiteral extends Literal {
    String value;

    public StringLiteral() {
    }

    @Override
    public String getValue() {
        return value;
    }
}

/*
 * Integer constant node stored as a Long; value stays null until assigned.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Literal of an integer.
 */
public class LongLiteral extends Literal {
    Long value;

    public LongLiteral() {
    }

    @Override
    public Long getValue() {
        return value;
    }
}

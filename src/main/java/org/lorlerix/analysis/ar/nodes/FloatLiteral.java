package org.lorlerix.analysis.ar.nodes;

/**
 * Literal of a floating point number.
 */
public class FloatLiteral extends Literal {
    Double value;

    public FloatLiteral() {
    }

    @Override
    public Double getValue() {
        return value;
    }
}

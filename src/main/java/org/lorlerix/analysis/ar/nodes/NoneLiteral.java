package org.lorlerix.analysis.ar.nodes;

/**
 * The literal None; it has no value.
 */
public class NoneLiteral extends Literal {

    public NoneLiteral() {
    }

    @Override
    public Object getValue() {
        return "None";
    }
}

package org.lorlerix.analysis.ar.nodes;

/**
 * Literal of a bytes value, as text.
 */
public class BytesLiteral extends Literal {
    String value;

    public BytesLiteral() {
    }

    @Override
    public String getValue() {
        return value;
    }
}

package org.lorlerix.analysis.ar.nodes;

/**
 * The default value of a parameter: assigned only when the name has no value yet.
 */
public class DefaultAssignment extends Assignment {

    public DefaultAssignment() {
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

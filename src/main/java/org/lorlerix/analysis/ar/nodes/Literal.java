package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * A constant; the subclass, chosen by the JSON field literalType, fixes the type of its value.
 */
public abstract class Literal extends AbstractRepresentationNode {

    public abstract Object getValue();

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

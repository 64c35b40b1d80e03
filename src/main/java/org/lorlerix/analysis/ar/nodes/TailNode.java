package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Last node of a class or method body before the cycle returns to the stub.
 */
public class TailNode extends AbstractRepresentationNode {

    public TailNode(ARType parent) {
        setParent(parent);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit((AbstractRepresentationNode) this, r);
    }
}

package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Head of a type's control cycle; reaching it again means the type's code has run to its end.
 */
public class StubNode extends AbstractRepresentationNode {

    public StubNode(ARType parent) {
        setParent(parent);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

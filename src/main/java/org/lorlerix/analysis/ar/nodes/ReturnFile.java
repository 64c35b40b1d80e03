package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Last node of a file: the file is the value it returns to its importers.
 */
public class ReturnFile extends AbstractRepresentationNode {

    public ReturnFile(ARFile parent) {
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

package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Follows an ImportAll and receives the imported file, whose names it makes accessible.
 */
public class ImportAllReceiver extends AbstractRepresentationNode {

    public ImportAllReceiver(ARType parent) {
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

/*
 * Leaf node for a name, with no child nodes, so any walk over children stops here.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * A name read or written in code.
 */
public class Identifier extends AbstractRepresentationNode {
    String name;

    public Identifier() {
    }

    /**
     * The name is stored as given; the no-arg constructor leaves it null.
     */
    public Identifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Shared immutable empty list, so callers cannot add children.
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

/*
 * Pointer dereference node whose only child is the dereferenced identifier.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * *identifier (C pointer dereference).
 */
public class Dereference extends AbstractRepresentationNode {
    public Identifier identifier;

    public Dereference() {
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The list is immutable and holds one null element when identifier is unset.
        return Collections.singletonList(identifier);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

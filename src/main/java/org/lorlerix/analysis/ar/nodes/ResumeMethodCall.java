/*
 * Leaf marker node for the point where control returns into the caller after a call. It has no
 * children.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * The point where a call returns into its caller.
 */
public class ResumeMethodCall extends AbstractRepresentationNode {

    public ResumeMethodCall() {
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

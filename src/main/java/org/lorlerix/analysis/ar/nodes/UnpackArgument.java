/*
 * Node for an unpacked argument; its only child is the collection expression whose items become
 * arguments.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * *expression: the items of a collection passed as arguments.
 */
public class UnpackArgument extends AbstractRepresentationNode {
    AbstractRepresentationNode expression;

    public UnpackArgument() {
    }

    public AbstractRepresentationNode getExpression() {
        return expression;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Immutable one-element list, which holds null if the expression was never set.
        return Collections.singletonList(expression);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

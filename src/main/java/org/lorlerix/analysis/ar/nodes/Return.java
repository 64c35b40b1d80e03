/*
 * Return node whose only child is the returned expression.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * return expression; its value becomes the enclosing method's return value.
 */
public class Return extends AbstractRepresentationNode {
    AbstractRepresentationNode expression;

    public Return() {
    }

    public AbstractRepresentationNode getExpression() {
        return expression;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The list is immutable; a bare return with a null expression still yields one null
        // element.
        return Collections.singletonList(expression);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

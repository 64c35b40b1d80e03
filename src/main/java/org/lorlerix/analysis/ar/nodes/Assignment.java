/*
 * Assignment node holding a target and a value expression; its children are exactly these two,
 * with the target first.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * lhs = rhs, where lhs is an identifier, a member expression or a dereference.
 */
public class Assignment extends AbstractRepresentationNode {
    AbstractRepresentationNode lhs;
    AbstractRepresentationNode rhs;

    public Assignment() {
    }

    public Assignment(AbstractRepresentationNode lhs, AbstractRepresentationNode rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
        // The node takes the parent of the target, so lhs must not be null here.
        setParent(lhs.getParent());
    }

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    public AbstractRepresentationNode getRhs() {
        return rhs;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A new list on each call; a side left null by the no-arg constructor is added as a null
        // entry.
        List<AbstractRepresentationNode> children = new ArrayList<>();
        children.add(lhs);
        children.add(rhs);
        return children;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

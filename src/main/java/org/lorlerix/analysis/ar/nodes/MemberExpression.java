/*
 * Member access node holding the object expression and the member name. Only the object is a
 * child, because the member is plain text.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * object.member
 */
public class MemberExpression extends AbstractRepresentationNode {
    public AbstractRepresentationNode object;
    String member;

    public MemberExpression() {
    }

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Immutable single-element list; the member name is never visited as a node.
        return Collections.singletonList(object);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

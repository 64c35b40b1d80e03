package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An expression built from other expressions (operators, collections) whose value is not typed.
 */
public class CompositeExpression extends AbstractRepresentationNode {
    List<AbstractRepresentationNode> expressions = new ArrayList<>();

    public CompositeExpression() {
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return expressions != null ? expressions : new ArrayList<>();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

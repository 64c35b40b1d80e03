/*
 * Call node holding the callee expression and the argument list; its children are the callee
 * first, then the arguments in order.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A call: the callee expression and the argument expressions.
 */
public class MethodInvocation extends ARInvocation {
    AbstractRepresentationNode target;
    List<AbstractRepresentationNode> arguments = new ArrayList<>();

    public MethodInvocation() {
    }

    public MethodInvocation(AbstractRepresentationNode target, List<AbstractRepresentationNode> arguments) {
        this.target = target;
        // The given list is stored, not copied, so later changes the caller makes to it show in
        // the node.
        this.arguments = arguments;
    }

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        // Passing null to the two-argument constructor leaves this field null; the getter replaces
        // it with an empty list.
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        List<AbstractRepresentationNode> children = new ArrayList<>();
        // A null callee is skipped rather than added as a null entry: target f with arguments (a,
        // b) gives [f, a, b], and no target gives [a, b].
        if (target != null) {
            children.add(target);
        }
        children.addAll(getArguments());
        return children;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

/*
 * Keeps a class's superclass expressions as extra children next to its declarations. It also
 * collects, in an insertion-ordered set, the superclasses resolved for it, never itself. Both
 * collection getters create their collection when the field is null, so callers never receive
 * null. Constructors are picked out of the declarations as the methods flagged as constructors.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.CommandResolver;

/**
 * A class node: its superclass expressions, the superclasses resolved for them during the
 * analysis, and its constructors.
 */
public class ARClass extends ARType {
    List<AbstractRepresentationNode> superClassExpressions = new ArrayList<>();
    /**
     * Marked transient, so serialization leaves it out; the getter re-creates it when it is null.
     */
    private transient Set<ARClass> processedSuperclasses = new LinkedHashSet<>();

    public ARClass() {
    }

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        if (superClassExpressions == null) {
            superClassExpressions = new ArrayList<>();
        }
        return superClassExpressions;
    }

    public Set<ARClass> getProcessedSuperclasses() {
        if (processedSuperclasses == null) {
            processedSuperclasses = new LinkedHashSet<>();
        }
        return processedSuperclasses;
    }

    /**
     * A class is never its own superclass, so a self reference cannot make the scope searches loop.
     */
    public void expandSuperclasses(Collection<ARClass> superclasses) {
        // The self check is by identity and the set drops duplicates: expanding with {A, this, A,
        // B} adds only A and B, in that order.
        superclasses.stream().filter(c -> c != this).forEach(getProcessedSuperclasses()::add);
    }

    public Iterable<ARMethod> getConstructors() {
        // Returns a new list on each call, so changing it leaves the declarations untouched.
        return getDeclarations().stream()
                .filter(d -> d instanceof ARMethod && ((ARMethod) d).isConstructor())
                .map(d -> (ARMethod) d)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Any walk over getChildren also reaches the superclass expressions, not only the
        // inherited children.
        return CommandResolver.combine(super.getChildren(), getSuperClassExpressions());
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R r) {
        return visitor.visit(this, r);
    }
}

/*
 * Binds a method to the type it was read through. The constructor copies the invoked method's
 * name, parameters, flags, varargs, kwargs, position and parent into the inherited fields. The
 * entry, exit, CFG, declarations, out data, scope, call sites, targets and analysis root all come
 * from the invoked method, so every binding shares one body and one set of analysis results with
 * it. Equality and hash depend only on the invoked method and the bound type.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.List;
import java.util.Objects;

import org.lorlerix.analysis.AnalysisNode;

/**
 * A method read through an object: the method together with the type it is bound to. Everything
 * but the binding is the invoked method's; two bindings of one method to one type are equal.
 */
public class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    /**
     * These fields are read once here, so a later reassignment of them on the invoked method is
     * not seen by the binding.
     */
    public BoundedMethod(ARMethod invoked, ARType bounding) {
        this.invoked = invoked;
        this.bounding = bounding;
        this.name = invoked.getName();
        this.parameters = invoked.getParameters();
        this.isConstructor = invoked.isConstructor();
        this.isStatic = invoked.isStatic();
        this.varargs = invoked.getVarargs();
        this.kwargs = invoked.getKwargs();
        this.position = invoked.getPosition();
        this.parent = invoked.getParent();
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    @Override
    public ARTypeEntry getEntry() {
        // Sharing the entry means a caller registered through the binding is added to the invoked
        // method's own callers and exit targets.
        return invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return invoked.getAnalysisRoot();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        return invoked.getCfg();
    }

    @Override
    public List<ARType> getDeclarations() {
        return invoked.getDeclarations();
    }

    @Override
    public List<VariableName> getOutData() {
        return invoked.getOutData();
    }

    @Override
    public java.util.Set<String> getScope() {
        return invoked.getScope();
    }

    @Override
    public CallSites getCallSites() {
        return invoked.getCallSites();
    }

    @Override
    public java.util.Set<ARType> getTargets() {
        return invoked.getTargets();
    }

    @Override
    public boolean equals(Object o) {
        // The bound type is compared null-tolerantly. Binding m to A twice gives equal objects
        // with equal hashes, so a set keeps one of them, while m bound to A and m bound to B stay
        // distinct.
        return o instanceof BoundedMethod && invoked.equals(((BoundedMethod) o).invoked)
                && Objects.equals(bounding, ((BoundedMethod) o).bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}

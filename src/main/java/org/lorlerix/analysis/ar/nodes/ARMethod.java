/*
 * A method or function node that holds its name, its parameter names and its control-flow graph,
 * plus flags that tell constructors and static methods apart. It counts as an instance method only
 * when it is not static and its parent is a class node.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collections;
import java.util.List;

public class ARMethod extends ARType {
    /**
     * Starts as an empty immutable list, so a method built without create has no parameters;
     * create stores the list it is given as is.
     */
    List<String> parameters = Collections.emptyList();
    boolean isConstructor = false;
    boolean isStatic = false;
    String varargs;
    String kwargs;

    public static ARMethod create(String name, List<String> parameters, List<AbstractRepresentationNode> cfg) {
        ARMethod method = new ARMethod();
        method.name = name;
        method.parameters = parameters;
        method.cfg = cfg;

        return method;
    }

    public boolean isStatic() { return isStatic; }

    public List<String> getParameters() { return parameters; }

    public boolean isConstructor() {
        return isConstructor;
    }

    public void setConstructor(boolean constructor) {
        this.isConstructor = constructor;
    }

    public boolean isClassMethod() {
        return getParent() instanceof ARClass;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R arg) {
        return visitor.visit(this, arg);
    }

    public boolean isInstanceMethod() {
        if (!this.isStatic && this.isClassMethod()) {
            return true;
        }

        return false;
    }
}

package org.lorlerix.analysis.ar.nodes;

/**
 * A node that transfers control to other code: a method call or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
    protected ARInvocation() {
    }
}

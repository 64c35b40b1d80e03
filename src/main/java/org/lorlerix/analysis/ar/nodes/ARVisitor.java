/*
 * Provides a visitor base over representation nodes, with a result type T and an extra argument R
 * passed through every call. Each node's accept calls visit(this, r), so the overload is picked by
 * the node's own class, as Import shows. Every typed overload casts its node and forwards it
 * straight to the AbstractRepresentationNode overload, which throws UnsupportedOperationException.
 * A subclass must therefore override the overloads for the node kinds it will meet, or override
 * the catch-all.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARVisitor<T, R> {
    /**
     * The cast jumps directly to the catch-all, skipping any intermediate supertype overload.
     */
    public T visit(StubNode node, R r){
        return visit((AbstractRepresentationNode)node, r);
    }

    public T visit(ARFile file, R r){
        return visit((AbstractRepresentationNode)file, r);
    }

    public T visit(ARMethod method, R r){
        return visit((AbstractRepresentationNode)method, r);
    }

    public T visit(ARClass clazz, R r){
        return visit((AbstractRepresentationNode)clazz, r);
    }

    public T visit(Assignment assignment, R r){
        return visit((AbstractRepresentationNode)assignment, r);
    }

    public T visit(DefaultAssignment defAssignment, R r){
        return visit((AbstractRepresentationNode)defAssignment, r);
    }

    public T visit(Import anImport, R r){
        return visit((AbstractRepresentationNode)anImport, r);
    }

    public T visit(MethodInvocation inv, R r){
        return visit((AbstractRepresentationNode)inv, r);
    }

    public T visit(Identifier id, R r){
        return visit((AbstractRepresentationNode)id, r);
    }

    public T visit(Literal literal, R r){
        return visit((AbstractRepresentationNode)literal, r);
    }
    
    public T visit(Return returnRep, R r){
        return visit((AbstractRepresentationNode)returnRep, r);
    }

    public T visit(CompositeExpression compositeExpression, R r){
        return visit((AbstractRepresentationNode)compositeExpression, r);
    }

    public T visit(MemberExpression memberExpression, R r){
        return visit((AbstractRepresentationNode)memberExpression, r);
    }

    public T visit(ImportAll importAll, R r){
        return visit((AbstractRepresentationNode)importAll, r);
    }

    public T visit(ResumeMethodCall resumeMethodCall, R r){
        return visit((AbstractRepresentationNode)resumeMethodCall, r);
    }

    public T visit(ReturnFile returnFile, R r) {
        return visit((AbstractRepresentationNode) returnFile, r);
    }

    public T visit(ImportAllReceiver importAllReceiver, R r){
        return visit((AbstractRepresentationNode)importAllReceiver, r);
    }

    public T visit(UnpackArgument unpackArgument, R r){
        return visit((AbstractRepresentationNode)unpackArgument, r);
    }

    public T visit(AbstractRepresentationNode node, R r){
        // This is reached for every node kind a subclass has not overridden.
        throw new UnsupportedOperationException();
    }

    public T visit(ARInvocation node, R r){
        // Only reached when a node passes itself as ARInvocation. Import has its own overload, so
        // overriding this one does not cover Import nodes.
        return visit((AbstractRepresentationNode)node, r);
    }

    public T visit(Dereference dereference, R r){
        return visit((AbstractRepresentationNode)dereference, r);
    }
}

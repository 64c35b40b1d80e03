/*
 * Threads a parsed tree into flow order. Each visit receives the node that should follow it and
 * splices the visited node in front of that node. It then visits the node's sub-expressions with
 * the node as their follower, so operands end up running before the expression that uses them.
 * Every value handed from a child to its parent becomes a fresh variable from the owning ARType,
 * added to the child's out-data and the parent's in-data. Visiting an ARClass walks its superclass
 * expressions and body.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;

public final class FlowLinker extends ARVisitor {

    /**
     * Source of unique variable names; every data edge this visitor creates uses a new one.
     */
    private ARType type;

    public FlowLinker(ARType type) {

        this.type = type;
    }

    /**
     * Splices expr before successor, then links child as expr's single operand; returns expr as
     * the node producing the value.
     */
    private AbstractRepresentationNode linkExpression(AbstractRepresentationNode expr, AbstractRepresentationNode successor, AbstractRepresentationNode child) {

        linkPredecessors(expr, successor);
        linkChild(child, expr);

        return expr;
    }

    /**
     * Both sides receive one-element sets: node gets successor as its only successor, and
     * successor gets node as its only predecessor.
     */
    private static void link(AnalysisNode node, AnalysisNode successor) {

        node.setSuccessors(Collections.singleton(successor));
        successor.setPredecessors(Collections.singleton(node));
    }

    /**
     * Splices the assignment before arg, then visits the right-hand side and, for a member target
     * such as a.b = v, the object a, each placed before the assignment. The object's variable
     * enters the assignment's in-data before the value's, even though the value is visited first.
     */
    private AbstractRepresentationNode linkAssignment(Assignment assignment, AbstractRepresentationNode arg) {

        linkPredecessors(assignment, arg);

        AbstractRepresentationNode value = (AbstractRepresentationNode) assignment.getRhs().accept(this, assignment);

        if (assignment.getLhs() instanceof MemberExpression) {
            MemberExpression target = (MemberExpression) assignment.getLhs();
            AbstractRepresentationNode variable = (AbstractRepresentationNode) target.getObject().accept(this, assignment);
            linkVariable(variable, assignment);
        }

        linkVariable(value, assignment);
        return assignment;
    }

    /**
     * Adds a data edge from value to assignment through a fresh variable; unlike linkChild it does
     * not visit value.
     */
    private void linkVariable(AbstractRepresentationNode value, AbstractRepresentationNode assignment) {

        VariableName variable = type.createNewVarWithUniqueName();
        value.getOutData().add(variable);
        assignment.getInData().add(variable);
    }

    /**
     * Visits child with parent as its follower, then connects the node that visit returns to
     * parent through a fresh variable.
     */
    private void linkChild(AbstractRepresentationNode child, AbstractRepresentationNode parent) {

        AbstractRepresentationNode childValue = (AbstractRepresentationNode) child.accept(this, parent);
        VariableName variable = type.createNewVarWithUniqueName();
        childValue.getOutData().add(variable);
        parent.getInData().add(variable);
    }

    // every predecessor of arg now leads to expr, and expr leads to arg
    private void linkPredecessors(AbstractRepresentationNode expr, AbstractRepresentationNode arg) {
        Collection<AnalysisNode> predecessors = arg.getPredecessors();

        if (predecessors != null) {
            linkEach(predecessors, expr);
        }

        link(expr, arg);
    }

    private void linkEach(Collection<AnalysisNode> predecessors, AbstractRepresentationNode expr) {
        predecessors.forEach(predecessor -> link(predecessor, expr));
    }

    /**
     * Fallback for node kinds without their own visit: the node is only spliced before o and gets
     * no operands.
     */
    @Override
    public Object visit(AbstractRepresentationNode node, Object o) {
        AbstractRepresentationNode arg = (AbstractRepresentationNode) o;
        linkPredecessors(node, arg);
        return node;
    }

    @Override
    public Object visit(UnpackArgument unpackExpression, Object o) {

        return linkExpression(unpackExpression, (AbstractRepresentationNode) o, unpackExpression.getExpression());
    }

    @Override
    public Object visit(ImportAllReceiver importAllReceiver, Object o) {

        AbstractRepresentationNode arg = (AbstractRepresentationNode) o;
        linkPredecessors(importAllReceiver, arg);

        // After the splice, the receiver's first predecessor is taken to be the ImportAll that
        // preceded arg, and a variable carries that import's output into the receiver.
        AnalysisNode pred = importAllReceiver.getPredecessors().iterator().next();
        assert pred instanceof ImportAll;

        linkVariable((AbstractRepresentationNode) pred, importAllReceiver);
        return importAllReceiver;
    }

    @Override
    public Object visit(MemberExpression memberExpression, Object o) {

        return linkExpression(memberExpression, (AbstractRepresentationNode) o, memberExpression.object);
    }

    @Override
    public Object visit(Return returnStatement, Object o) {

        return linkExpression(returnStatement, (AbstractRepresentationNode) o, returnStatement.getExpression());
    }

    @Override
    public Object visit(MethodInvocation methodInvocation, Object o) {

        AbstractRepresentationNode parent = (AbstractRepresentationNode) o;
        linkPredecessors(methodInvocation, parent);

        // The target is visited first, so its variable is the invocation's first in-data entry.
        // For a member target obj.f, the object's single out-data variable follows as the
        // receiver, then the argument variables in order: for obj.f(x, y) the in-data reads
        // function, obj, x, y.
        AbstractRepresentationNode targetNode = (AbstractRepresentationNode) methodInvocation.getTarget().accept(this, methodInvocation);
        VariableName function = type.createNewVarWithUniqueName();
        targetNode.getOutData().add(function);
        methodInvocation.getInData().add(function);

        if (targetNode instanceof MemberExpression) {
            MemberExpression memberExpression = (MemberExpression) targetNode;
            // Relies on visit(MemberExpression) having linked the object through exactly one
            // variable.
            List<VariableName> objectOutData = memberExpression.getObject().getOutData();
            assert objectOutData.size() == 1;

            methodInvocation.getInData().add(objectOutData.get(0));
        }

        List<AbstractRepresentationNode> arguments = methodInvocation.getArguments();

        // Both branches link every argument as linkChild does; with no arguments nothing more is
        // added.
        if (arguments.size() == 1) {
            linkChild(arguments.get(0), methodInvocation);
        } else if (arguments.size() > 1) {
            linkChild(arguments.get(0), methodInvocation);
            for (int i = 1; i < arguments.size(); i++) {
                AbstractRepresentationNode argumentValue = (AbstractRepresentationNode) arguments.get(i).accept(this, methodInvocation);

                VariableName variable = type.createNewVarWithUniqueName();
                argumentValue.getOutData().add(variable);
                methodInvocation.getInData().add(variable);
            }
        }
        return methodInvocation;
    }

    @Override
    public Object visit(DefaultAssignment a, Object o) {

        return linkAssignment(a, (AbstractRepresentationNode) o);
    }

    @Override
    public Object visit(Assignment a, Object o) {

        return linkAssignment(a, (AbstractRepresentationNode) o);
    }

    @Override
    public Object visit(ARClass cls, Object o) {

        AbstractRepresentationNode arg = (AbstractRepresentationNode) o;
        linkPredecessors(cls, arg);

        for (AbstractRepresentationNode expr : cls.getSuperClassExpressions()) {
            linkChild(expr, cls);
        }

        List<AbstractRepresentationNode> cfg = cls.getCfg();

        // Body nodes are visited, with the class as their follower, only when the cfg holds more
        // than one node; stub nodes are skipped.
        if(cfg.size() > 1) {
            for (AbstractRepresentationNode node : cfg) {

                if (node instanceof StubNode) continue;
                node.accept(this, cls);
            }
        }

        return cls;
    }
}

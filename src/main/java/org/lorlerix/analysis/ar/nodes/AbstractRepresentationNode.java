package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.TreeDumper;

/**
 * Implementations of this class inherit functionality specific to AR nodes such as the collections which hold the variable names
 * used as input of this node and output of this node
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {

    private static final int INDENT_STEP = 4;

    /**
     * These lists are set to null after data edges are built; getInData can then return null.
     */
    protected List<VariableName> inData = new LinkedList<>();
    protected List<VariableName> outData = new LinkedList<>();

    protected ArrayList<InDataPort> inDataPorts = new ArrayList<>();
    protected ArrayList<OutDataPort> outDataPorts = new ArrayList<>();

    ARType parent;
    Position position;

    ARTypeEntry enclosingFunctionEntry = null;

    /**
     * Port for data arriving from other nodes in container function.
     *
     * @return port for data receive
     */
    public ArrayList<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    /**
     * Port for data to other nodes in container function.
     *
     * @return port for data send
     */
    public ArrayList<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }

    public List<VariableName> getInData() {
        return inData;
    }

    public void setInData(List<VariableName> inData) {
        this.inData = inData;
    }

    public List<VariableName> getOutData() {
        if (outData == null) {
            outData = new LinkedList<>();
        }
        return outData;
    }

    public void setOutData(List<VariableName> outData) {
        this.outData = outData;
    }

    public ARTypeEntry getEnclosingFunctionEntry() {
        return enclosingFunctionEntry;
    }

    protected void setEnclosingFunctionEntry(ARTypeEntry enclosingFunctionEntry) {
        this.enclosingFunctionEntry = enclosingFunctionEntry;
    }

    public ARType getParent() {
        return parent;
    }

    public void setParent(ARType parent) {
        this.parent = parent;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position pos) {
        this.position = pos;
    }

    public abstract <T, R> T accept(ARVisitor<T, R> visitor, R r);

    /***
     * Returns all types that are directly declared under this AR node,
     * ignoring and skipping subtypes which are declared further down.
     * This for example will return {@code class a, function foo} from the following code snippet:
     * <code>
     * x = 0;
     * class a:
     * class b:
     * def c():
     * function foo() {...}
     * </code>
     *
     * @return set of all the first order subtypes of this AR node
     */
    public Set<ARType> getDirectSubtypes() {
        Set<ARType> directSubtypes = new HashSet<>();
        for (AbstractRepresentationNode child : getChildren()) {
            // Literal is excluded even when it is an ARType, so its children are searched instead.
            if (child instanceof ARType && !(child instanceof Literal)) {
                directSubtypes.add((ARType) child);
            } else {
                directSubtypes.addAll(child.getDirectSubtypes());
            }
        }
        return directSubtypes;
    }

    public Set<ARType> getDirectSubtypes(String name) {
        Set<ARType> subtypes = getDirectSubtypes();
        Set<ARType> subtypesWithMatchingName = new HashSet<>();

        for (ARType type : subtypes) {
            if (type.name.equals(name)) {
                subtypesWithMatchingName.add(type);
            }
        }
        return subtypesWithMatchingName;
    }

    /**
     * Assumes some ancestor is an ARFile; with none it fails on a null parent.
     */
    public ARFile getARFile() {
        AbstractRepresentationNode curr = this;
        while (!(curr instanceof ARFile)) {
            curr = curr.getParent();
        }

        return (ARFile) curr;
    }

    abstract public Collection<AbstractRepresentationNode> getChildren();

    /**
     * Recursive with no cycle check, so the child structure must be a tree.
     */
    public Collection<AbstractRepresentationNode> getDescendants() {
        Set<AbstractRepresentationNode> descendants = new HashSet<>(getChildren());
        for (AbstractRepresentationNode child : getChildren()) {
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }

    public String toCode() {
        new TreeDumper();
        return TreeDumper.dump(this);
    }

    public String toCodeParent() {
        new TreeDumper();
        return TreeDumper.dump(getParent());
    }

    public String getFilepath() {
        return this.getARFile().getFilepath();
    }

    @Override
    public String toString() {
        return toCode();
    }

    /**
     * Every connection on every output port receives the same callee set.
     */
    public void setOutDataPortsValues(Set<ARType> callees) {
        if (outDataPorts != null && !outDataPorts.isEmpty()) {
            outDataPorts.forEach(outDataPort -> outDataPort.getConnections().forEach(connection -> connection.setData(callees)));
        }
    }
}

/*
 * Models a named scope in the representation (a file, a class or another type) that holds its
 * nested declarations, an ordered control-flow list and the calls it makes. initCfg fills that
 * list in a fixed order: a StubNode first, an ImportAllReceiver after each ImportAll, then the
 * class declarations, and last either the file-function invocation with a ReturnFile or a
 * TailNode. getAnalysisRoot needs cfg to be set, by initCfg or a subclass. It links the list into
 * a ring with FlowLinker, caches the first node as root and wires data edges by matching each
 * node's input names to names its predecessors produce. Name lookups climb through parents and
 * direct subtypes, and clearData empties the data on every connection below the type.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.CommandResolver;
import unnamed.FlowLinker;

public abstract class ARType extends AbstractRepresentationNode {
    /**
     * One generator is shared by all instances and is the only source of generated variable names.
     */
    private static Random rand = new Random();

    protected String name;
    protected List<ARType> declarations;
    /**
     * After initCfg, index 0 holds the StubNode. The list stays null until initCfg runs or a
     * subclass sets it, and getCfg then returns an empty list.
     */
    protected List<AbstractRepresentationNode> cfg;
    protected List<AbstractRepresentationNode> variableDeclarations = new LinkedList<>();
    protected Set<String> scope = new HashSet<>();

    /**
     * Cached by getAnalysisRoot, so the ring and the data edges are built only on the first call
     * that finds nodes.
     */
    protected AbstractRepresentationNode root;
    protected CallSites callSites;

    /**
     * Created by the constructor and linked to each other, except for LazyARFile instances, which
     * leave both null.
     */
    ARTypeExit exit;
    ARTypeEntry entry;

    private List<Location> locations = new LinkedList<>();

    public StubNode getStubNode() {
        // Returns the first node only when it is a StubNode, which initCfg puts there.
        if (cfg != null && !cfg.isEmpty() && cfg.get(0) instanceof StubNode) {
            return (StubNode) cfg.get(0);
        }
        return null;
    }

    ARType() {
        // Any class whose name contains this text skips the setup, so entry, exit and callSites
        // stay null and no receiver name goes into outData.
        if (getClass().getName().contains("LazyARFile")){
            return;
        }
        exit = new ARTypeExit(this);
        entry = new ARTypeEntry(this, exit);
        exit.setEntry(entry);
        callSites = new CallSites();

        // The generated name is also added to scope by createNewVarWithUniqueName.
        VariableName varReceiverName = createNewVarWithUniqueName();
        if (varReceiverName != null) {
            //Adding the first variable name created for the receiver in the enclosing function.
            outData.add(varReceiverName);
        }
    }

    public String getFullyQualifiedName() {
        // Prepends each ancestor's name with a colon, so file "f", class "A" and method "m" give
        // "f:A:m".
        StringBuilder fullName = new StringBuilder(this.getName());
        ARType parent = this.getParent();
        while (parent != null) {
            fullName.insert(0, parent.getName() + ":");
            parent = parent.getParent();
        }
        return fullName.toString();
    }

    public ARType getARClass() {
        ARType curr = this;
        // Starts with this type itself and returns null when no ARClass is found on the way up.
        while (curr != null && !(curr instanceof ARClass))
        {
            curr = curr.getParent();
        }
        return curr;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    public void addCallSite(ARInvocation inv, ARType target) {
        // A BoundedMethod is recorded under the type it invokes. LazyARFile targets are never
        // recorded.
        if (target instanceof BoundedMethod)
            target = ((BoundedMethod) target).getInvoked();

        if (!(target instanceof LazyARFile)) {
            callSites.add(inv, target);
        }
    }

    public void initCfg() {
        if (cfg == null) {
            cfg = new LinkedList<>();
        }

        // Inserted at index 0 so the stub comes before any nodes already in the list, and before
        // the nodes appended below.
        cfg.add(0, new StubNode(this));

        // Receivers are inserted before the class declarations are appended, so the ImportAll scan
        // covers only the nodes already in the list.
        addImportAllReceivers();
        addClassDeclarations();

        // a special invocation is added which represents the entry of the file function
        if (this instanceof ARFile) {
            FileFunctionsInvocation fileInv = FileFunctionsInvocation.createFileFunctionsInvocationWithIdentifier((ARFile) this);
            // The invocation's identifier is recorded so containsVariableDeclaration can find it.
            variableDeclarations.add(fileInv.getIdentifier());

            cfg.add(fileInv);

            cfg.add(new ReturnFile((ARFile) this));
        } else {
            cfg.add(new TailNode(this));
        }

    }

    private void addClassDeclarations() {
        // Only ARClass declarations become cfg nodes, appended in declaration order. Other nested
        // types stay only in declarations.
        getDeclarations().stream().filter(decl -> decl instanceof ARClass)
                .forEach(c -> {
                    cfg.add(c);
                });
    }

    private void addImportAllReceivers() {
        // Collects the positions first and inserts from the last one back, so each insert leaves
        // the earlier positions valid. For example, ImportAll nodes at 1 and 3 get receivers
        // inserted at 4 and then at 2.
        List<Integer> importAllPositions = new ArrayList<>();
        for (int i = 0; i < cfg.size(); ++i) {
            if (cfg.get(i) instanceof ImportAll) {
                importAllPositions.add(i);
            }
        }
        for (int i = importAllPositions.size() - 1; i >= 0; --i) {
            cfg.add(importAllPositions.get(i) + 1, new ImportAllReceiver(this));
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public List<ARType> getDeclarations() {
        if (declarations == null) {
            declarations = new LinkedList<>();
        }
        return declarations;
    }

    public List<AbstractRepresentationNode> getVariableDeclarations() {
        if (variableDeclarations == null) {
            variableDeclarations = new LinkedList<>();
        }
        return variableDeclarations;
    }

    public Set<String> getNamesUsedInType() {
        // Skips nodes that are types themselves, such as class declarations in cfg, so identifiers
        // inside nested types are not counted.
        return cfg.stream()
                .filter(n -> !(n instanceof ARType))
                .flatMap(n -> n.getDescendants().stream())
                .filter(n -> n instanceof Identifier)
                .map(n -> ((Identifier) n).getName())
                .collect(Collectors.toSet());
    }

    public List<AbstractRepresentationNode> getCfg() {
        return cfg != null ? cfg : Collections.emptyList();
    }

    public void addLocation(Location loc) {
        // Duplicates are detected by equals with a linear scan of the list.
        if (!locations.contains(loc)) {
            locations.add(loc);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ARType getAccessibleType(String name) {
        // Returns the first name match in the order built by getAccessibleTypesByLexicalOrder, or
        // null when nothing matches.
        for (ARType type : getAccessibleTypesByLexicalOrder()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    public Set<ARType> getAccessibleTypes(String name) {
        // Returns every direct subtype with the name at the nearest level that has any match. Only
        // when there are none does it ask the parent, and at the top it returns an empty set.
        Set<ARType> types = getDirectSubtypes().stream()
                .filter(t -> t.getName().equals(name))
                .collect(Collectors.toSet());

        if (types.isEmpty()) {
            return getParent() == null
                    ? Collections.emptySet()
                    : getParent().getAccessibleTypes(name);
        }

        return types;
    }

    public AnalysisNode getAnalysisRoot() {
        if (root != null) {
            return root;
        }

        if (cfg.size() > 0) {
            // Gets a copy of the list, so linking cannot change cfg itself.
            chainConnect(new ArrayList<>(cfg));
            // Every node in the list, including nested class declarations, gets this type's entry
            // as its enclosing function entry.
            cfg.forEach(n -> n.setEnclosingFunctionEntry(entry));
            root = cfg.stream().findFirst().get();
        }

        connectDataEdges(root);

        return root;
    }

    /**
     * Walks backwards from the root's predecessors. For each input variable it follows single
     * predecessors until a node producing that name is found and connects the two ports. The
     * search assumes one predecessor per node; when it comes back to a node it has passed, no node
     * produces the name and the input port stays unconnected.
     */
    protected void connectDataEdges(AbstractRepresentationNode root) {
        // The walk starts from the root's predecessors and moves backwards along the ring built by
        // chainConnect.
        LinkedList<AnalysisNode> work = new LinkedList<>();
        work.addAll(root.getPredecessors());

        while (!work.isEmpty()) {
            AbstractRepresentationNode current = pollNode(work);
            List<VariableName> inData = current.getInData();
            if (inData.size() > 0) {
                for (int i = 0; i < inData.size(); i++) {
                    // Each input name gets its own port, even when no producing node is found and
                    // the port stays unconnected.
                    InDataPort inDataPort = new InDataPort(current);
                    VariableName varName = inData.get(i);
                    AbstractRepresentationNode defNode = null;

                    Collection<? extends AnalysisNode> predecessors = current.getPredecessors();
                    Set<AnalysisNode> passed = new HashSet<>();
                    while (defNode == null) {
                        assert predecessors.size() == 1;

                        AbstractRepresentationNode pred = (AbstractRepresentationNode) predecessors.iterator().next();
                        // The set of visited predecessors is what stops the search from circling
                        // the ring forever.
                        if (!passed.add(pred)) {
                            break;
                        }

                        for (VariableName outVarName : pred.getOutData()) {
                            if (outVarName.equals(varName)) {
                                defNode = pred;
                                break;
                            }
                        }
                        // Moves one step back to continue the search when this predecessor does
                        // not produce the name.
                        predecessors = pred.getPredecessors();
                    }
                    if (defNode != null) {
                        OutDataPort outDataPort = new OutDataPort(defNode);
                        new DataFlowConnection(outDataPort, inDataPort);
                    }
                }
            }
            // Once a node's inputs are wired, its name lists are dropped. After that getInData
            // returns null and getOutData returns a new empty list.
            current.inData = null;
            current.outData = null;

            updateWorkList(root, work, current);
        }
    }

    private AbstractRepresentationNode pollNode(LinkedList<AnalysisNode> work) {
        return (AbstractRepresentationNode) work.poll();
    }

    private void updateWorkList(AbstractRepresentationNode root, LinkedList<AnalysisNode> work, AbstractRepresentationNode current) {
        // Adds every predecessor except the root, so the backward walk stops when it reaches the
        // root. There is no visited set, so ending the walk depends on reaching it.
        if (current.getPredecessors() != null && current.getPredecessors().size() > 0) {
            current.getPredecessors().forEach(cfgNode -> {
                if (!root.equals(cfgNode)) {
                    work.add(cfgNode);
                }
            });
        }
    }

    public Set<String> getScope() {
        return scope;
    }

    public void addNameToScope(String name) {
        // Null and empty names are never stored.
        if (!Strings.isNullOrEmpty(name))
            scope.add(name);
    }

    @Override
    public String toString() {
        // Prints, for example, ARClass{name='A', parent=f}, and "None" when there is no parent.
        return new StringBuilder(getClass().getSimpleName())
                .append("{")
                .append("name='").append(name).append('\'')
                .append(", parent=").append(getParentName())
                .append('}').toString();
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return CommandResolver.combine(getCfg(), getDeclarations());
    }

    /***
     * Get all accessible ARTypes by lexical order, first from the direct subtypes and then on travelling up the AST.
     *
     * @return list of accessible ARTypes according to their given lexical orders
     */
    private List<ARType> getAccessibleTypesByLexicalOrder() {
        // Direct subtypes come first, in HashSet order, so their relative order is not fixed. The
        // type itself follows unless its parent is an ARClass. Then come the ancestors from
        // nearest to outermost, and each ARFile ancestor also adds its direct subtypes.
        List<ARType> accessibleTypes = new ArrayList<>(getDirectSubtypes());
        if (!(parent instanceof ARClass))
            accessibleTypes.add(this);

        ARType currParent = parent;
        while (currParent != null) {
            accessibleTypes.add(currParent);
            if (currParent instanceof ARFile)
                accessibleTypes.addAll(currParent.getDirectSubtypes());
            currParent = currParent.parent;
        }
        return accessibleTypes;
    }

    public VariableName createNewVarWithUniqueName() {
        // The name is a random decimal string from 0 to 2147483646 and is also added to scope.
        String uniqueName = String.valueOf(rand.nextInt(Integer.MAX_VALUE));
        addNameToScope(uniqueName);
        return new VariableName(uniqueName);
    }

    public Set<ARInvocation> getCallsites(ARType target) {
        return callSites.getCallsites(target);
    }

    public CallSites getCallSites() {
        return callSites;
    }

    private String getParentName() {
        if (parent == null)
            return "None";
        return parent.getName();
    }

    public Set<ARType> getTargets() {
        return callSites.getTargets();
    }

    /***
     * Clears the data flow in the given type's subtypes bounds (cfg and declaration children of the type).
     */
    public void clearData() {
        // Covers the type's own ports, then each cfg node, then recurses into declarations.
        // Classes that are both cfg nodes and declarations are cleared twice.
        this.clearAllPorts(this);
        for (AbstractRepresentationNode node : getCfg()) {
            this.clearAllPorts(node);
        }
        for (ARType decl : getDeclarations()) {
            decl.clearData();
        }
    }

    private void clearAllPorts(AbstractRepresentationNode node) {
        for (OutDataPort dp : node.getOutDataPorts()) {
            // An out port can have many connections, while an in port has at most one, which may
            // be null.
            for (DataFlowConnection connection : dp.getConnections()) {
                connection.clearData();
            }
        }
        for (InDataPort ip : node.getInDataPorts()) {
            if (ip.getConnection() != null) {
                ip.getConnection().clearData();
            }
        }
    }

    private void chainConnect(List<AnalysisNode> nodes) {
        FlowLinker linker = new FlowLinker(this);
        for (int i = 0; i < nodes.size(); i++) {
            AnalysisNode pred = nodes.get(i);
            // The modulo joins the last node back to the first. With three nodes the links are
            // 0→1, 1→2 and 2→0, and a single node links to itself.
            AnalysisNode succ = nodes.get((i + 1) % nodes.size());
            ((AbstractRepresentationNode) pred).accept(linker, (AbstractRepresentationNode) succ);
        }
    }

    public ARClass searchDeclaredClass(String name) {
        // Searches depth-first in declaration order, testing each declaration before looking
        // inside it, so the first match found is returned.
        for (ARType declaration : getDeclarations()) {
            if (declaration instanceof ARClass && declaration.getName().equals(name))
                return (ARClass) declaration;
            ARClass declaredClass = declaration.searchDeclaredClass(name);
            if (declaredClass != null)
                return declaredClass;
        }
        return null;
    }

    public boolean containsVariableDeclaration(String name) {
        // Compares the name with each declaration's toString, which renders code through
        // TreeDumper, and builds a new set on every call.
        return getVariableDeclarations().stream()
                .map(decl -> decl.toString())
                .collect(Collectors.toSet())
                .contains(name);
    }

    /**
     * The calls made in a type, each with the types it invokes.
     */
    public static class CallSites {
        /**
         * Keeps invocations in insertion order, each with an insertion-ordered set of targets, so
         * repeated adds of the same pair change nothing.
         */
        private final Map<ARInvocation, Set<ARType>> callsites = new LinkedHashMap<>();

        public CallSites() {
        }

        public void add(ARInvocation invocation, ARType target) {
            callsites.computeIfAbsent(invocation, i -> new LinkedHashSet<>()).add(target);
        }

        public Map<ARInvocation, Set<ARType>> getCallsites() {
            return callsites;
        }

        public Set<ARInvocation> getCallsites(ARType target) {
            // Returns the invocations whose target sets contain the target, in the order they were
            // first added.
            return callsites.entrySet().stream().filter(e -> e.getValue().contains(target))
                    .map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
        }

        public Set<ARType> getTargets() {
            // Returns the union of all targets, in the order each was first seen.
            Set<ARType> targets = new LinkedHashSet<>();
            callsites.values().forEach(targets::addAll);
            return targets;
        }
    }
}

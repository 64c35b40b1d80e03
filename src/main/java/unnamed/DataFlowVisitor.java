/*
 * Builds data-flow effects for a visitor over abstract-representation nodes: each visit overload
 * returns a Consumer that, when applied to a TypeAnalysisState, moves types from a node's in-data
 * ports to state mappings or out-port connections. Nothing changes when a node is visited; the
 * work runs only when the caller applies the returned consumer, so the caller sets the order of
 * effects. Names are resolved through state mappings, enclosing scopes and the shared set of
 * files. The filter decides when lazy files are created, and subclasses choose through accepts
 * which scopes offer direct subtypes.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Subclasses only have to supply accepts; every node effect is defined here and can be overridden.
 */
abstract class DataFlowVisitor extends ARVisitor {
    /**
     * Searched by name for every identifier in resolveIdentifierTypes, in addition to scope-based
     * lookup.
     */
    private final Set<ARFile> files;
    /**
     * One shared consumer, returned for every node kind that has no specific effect.
     */
    private final Consumer<TypeAnalysisState> noOp =  state -> {};
    /**
     * Name that, called as a plain identifier inside a class, yields that class's processed
     * superclasses in invocationEffect.
     */
    private final String className;
    /**
     * Consulted for rejectInvocation and acceptFile; these answers decide whether lazy files are
     * created in assignToMember and invocationEffect.
     */
    private AnalysisFilter filter;

    public DataFlowVisitor(final Set<ARFile> files, final AnalysisFilter filter, final String className) {
        this.files = files;
        this.filter = filter;
        this.className = className;
    }

    /**
     * Picks the value types flowing into a node. With one port that is port 0. With exactly two
     * ports (member assignment: target object, then value) port 1 wins. A null result becomes a
     * fresh empty set. At least one port is required, or get(0) throws.
     */
    protected static Set<ARType> connectedData(final ArrayList<InDataPort> inDataPorts) {
        Set<ARType> data = inDataPorts.get(0).getConnection().getData();
        if (inDataPorts.size() == 2) {
            data = inDataPorts.get(1).getConnection().getData();
        }
        if (data == null) {
            data = new HashSet<>();
        }

        return data;
    }

    /**
     * Swaps each ready LazyARFile for its ARFile. Unready lazy files and all other types pass
     * through, so callers still see files that cannot be looked up yet.
     */
    private static Set<ARType> toARFiles(final Set<ARType> data) {
        final HashSet<ARType> result = new HashSet<>();
        data.forEach(type -> {
            if (type instanceof LazyARFile && ((LazyARFile) type).ready()) {
                result.add(type.getARFile());
            } else {
                result.add(type);
            }
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    public Consumer<TypeAnalysisState> assignmentEffect(final Assignment assignment, final Void v) {
        return state -> {
            final Set<ARType> data = connectedData(assignment.getInDataPorts());
            final Set<ARType> rhsTypes = adjustRhsTypes(assignment, data);
            final AbstractRepresentationNode lhs = assignment.getLhs();
            if (lhs instanceof Identifier) {
                final String name = ((Identifier) lhs).getName();
                final Set<ARType> targets = declareTarget(assignment, name);
                targets.forEach(t -> state.addMapping(t, name, rhsTypes));
            } else if (lhs instanceof MemberExpression) {
                assignToMember(assignment, state, rhsTypes, (MemberExpression) lhs);
            } else {
                throw new RuntimeException("Assignment lhs is of unsupported type [" + lhs.getClass() + "]");
            }
        };
    }

    /**
     * Records a member on every object the assignment targets. An empty value set records nothing
     * and creates no files. Port 0 carries the target objects.
     */
    final void assignToMember(final Assignment assignment, final TypeAnalysisState state, final Set<ARType> rhsTypes, final MemberExpression lhs) {
        if (rhsTypes.isEmpty()) {
            return;
        }
        assert assignment.getInDataPorts().size() == 2;
        final Set<ARType> targetMembers = assignment.getInDataPorts().get(0).getConnection().getData();
        final Set<LazyARFile> rhsFiles = lazyFilesOf(rhsTypes);
        final Set<LazyARFile> targetFiles = lazyFilesOf(targetMembers);
        // If the filter rejects invocation on an unresolved value file, or a resolved value
        // lives in an accepted file, the target's lazy files are created so the member can be
        // recorded on them.
        final boolean shouldCreate = rhsFiles.stream().anyMatch(f -> filter.rejectInvocation(state, f, f.getImportNode()));
        if (!targetFiles.isEmpty() && (shouldCreate || rhsTypes.stream().anyMatch(
                t -> !(t instanceof LazyARFile) && filter.acceptFile(t.getARFile())))) {
            createFiles(targetFiles);
        }
        // File creation above must happen before this loop, which skips lazy files that are not
        // ready. Reference targets are routed through their original member expression instead of
        // getting the member directly.
        for (final ARType target : targetMembers) {
            if (target instanceof RefType) {
                propagateRefAssignment(state, rhsTypes, target, lhs.getMember());
            } else if (!(target instanceof LazyARFile) || ((LazyARFile) target).ready()) {
                target.addNameToScope(lhs.getMember());
                state.addMapping(target, lhs.getMember(), rhsTypes);
            }
        }
    }

    /**
     * Re-runs the member effect of the expression the reference came from, on the same state, so
     * its out connections hold current owner types. The member is then recorded on each owner that
     * is not itself a reference, so this never recurses.
     */
    private void propagateRefAssignment(final TypeAnalysisState state,
                                        final Set<ARType> rhsTypes,
                                        final ARType ref,
                                        final String member) {
        final MemberExpression memberExpression = ((RefType) ref).getOriginalMemberExpression();
        ((Consumer<TypeAnalysisState>) memberExpression.accept(this, null)).accept(state);
        final OutDataPort outPort = memberExpression.getOutDataPorts().get(0);
        final Set<ARType> owners = outPort.getConnections().stream().map(DataFlowConnection::getData)
                .flatMap(Collection::stream).collect(Collectors.toSet());
        for (final ARType type : owners) {
            if (!(type instanceof RefType)) {
                type.addNameToScope(member);
                state.addMapping(type, member, rhsTypes);
            }
        }
    }

    /**
     * Collects the lazy files among the types into a new set; the input set is not changed.
     */
    private static Set<LazyARFile> lazyFilesOf(final Set<ARType> types) {
        final Set<LazyARFile> files = new HashSet<>();
        for (final ARType type : types) {
            if (type instanceof LazyARFile) {
                files.add((LazyARFile) type);
            }
        }
        return files;
    }

    /**
     * Applies the full assignment only when the parent has no mapping for the name yet, so a value
     * already recorded is never overwritten by the default. For example, a parameter already
     * mapped in the parent keeps its types. A non-Identifier target throws even if a mapping
     * exists.
     */
    public Consumer<TypeAnalysisState> defaultAssignmentEffect(final DefaultAssignment assignment, final Void v) {
        return state -> {
            final ARType parent = assignment.getParent();
            if (!(assignment.getLhs() instanceof Identifier)) {
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }
            final String name = ((Identifier) assignment.getLhs()).getName();
            if (state.getMapping(parent, name).isEmpty()) {
                assignmentEffect(assignment, v).accept(state);
            }
        };
    }

    /**
     * When the value is read as obj.member and obj is not an identifier naming a type accessible
     * from the assignment's parent, each class method in the data becomes a BoundedMethod owned by
     * the method's parent. For example, f = obj.run binds run, while f = SomeClass.run with
     * SomeClass accessible leaves it unbound. Any other value shape returns the given set itself.
     */
    protected final Set<ARType> adjustRhsTypes(final Assignment assignment, final Set<ARType> data) {
        if (assignment.getRhs() instanceof MemberExpression) {
            final MemberExpression rhs = (MemberExpression) assignment.getRhs();
            final AbstractRepresentationNode object = rhs.getObject();
            // class methods are bound to their owner unless the object names an accessible type
            if (!(rhs.getObject() instanceof Identifier)
                    || !(object instanceof Identifier)
                    || assignment.getParent().getAccessibleType(((Identifier) object).getName()) == null) {
                final Set<ARType> types = new HashSet<>();
                data.forEach(d -> {
                    if (d instanceof ARMethod && ((ARMethod) d).isClassMethod()) {
                        types.add(new BoundedMethod((ARMethod) d, d.getParent()));
                    } else {
                        types.add(d);
                    }
                });
                return types;
            }
        }
        return data;
    }

    /**
     * Uses the nearest scope that already holds the name. Failing that, the assignment's parent
     * declares it. The result always has exactly one element.
     */
    protected Set<ARType> declareTarget(final Assignment assignment, final String name) {
        ARType target = ScopeLookup.find(assignment.getParent(), name);
        if (target == null) {
            target = assignment.getParent();
            target.addNameToScope(name);
        }
        return Sets.newHashSet(target);
    }

    /**
     * Fallback for node kinds without their own visit overload.
     */
    public Consumer<TypeAnalysisState> nodeEffect(final AbstractRepresentationNode node, final Void v) {
        return noOp;
    }

    /**
     * Joins the data of all in-ports, then resolves the member on each type. Unready lazy files
     * are forwarded unchanged because their members are not known yet. For other types, ready lazy
     * files in the result are replaced by their ARFiles. The set is written to every out
     * connection.
     */
    public Consumer<TypeAnalysisState> memberEffect(final MemberExpression memberExpression, final Void v) {
        return state -> {
            final Set<ARType> data = memberExpression.getInDataPorts().stream().map(p -> p.getConnection().getData())
                    .reduce(new HashSet<>(), Sets::union);
            final String property = memberExpression.getMember();
            final Set<ARType> outputTypes = new HashSet<>();
            for (final ARType type : data) {
                if (type instanceof LazyARFile && !((LazyARFile) type).ready()) {
                    outputTypes.add(type);
                } else {
                    outputTypes.addAll(toARFiles(lookupMemberTypes(state, type, property)));
                }
            }
            setOutputData(memberExpression, outputTypes);
        };
    }

     /**
      * State mappings take priority. The type's own accessible types are used only when the state
      * knows nothing for that member.
      */
     protected Set<ARType> lookupMemberTypes(final TypeAnalysisState state, final ARType type, final String member) {
        final Set<ARType> result = state.getMapping(type, member);
        if (result.isEmpty()) {
            result.addAll(type.getAccessibleTypes(member));
        }
        return result;
     }

    /**
     * An identifier with no out ports has no consumer to feed, so it is skipped.
     */
    public Consumer<TypeAnalysisState> identifierEffect(final Identifier id, final Void v) {
        return state -> {
            if (id.getOutDataPorts() == null || id.getOutDataPorts().isEmpty()) {
                return;
            }
            id.setOutDataPortsValues(resolveIdentifierTypes(id, state));
        };
    }

    /**
     * Merges three sources: the state mapping resolved from the identifier's parent scope,
     * same-named direct subtypes of enclosing scopes, and the accessible types of every file in
     * files. Ready lazy files are then replaced by their ARFiles.
     */
    protected Set<ARType> resolveIdentifierTypes(final Identifier id, final TypeAnalysisState state) {
        final Set<ARType> typeMappings = state.resolveMapping(id.getParent(), id.getName());
        typeMappings.addAll(findIdentifierTypes(id));
        for (final ARFile file : files) {
            final Set<ARType> fileTypesByName = file.getAccessibleTypes(id.getName());
            if (!fileTypesByName.isEmpty()) {
                typeMappings.addAll(fileTypesByName);
            }
        }

        return toARFiles(typeMappings);
    }

    /**
     * Walks outward from the identifier's parent. It stops at the first scope that yields a
     * non-empty result, or after the root, whose parent is null. Accepted scopes contribute direct
     * subtypes with the same name. A class that is still unresolved contributes the union of its
     * superclasses' accessible types for that name.
     */
    protected Set<ARType> findIdentifierTypes(final Identifier id) {
        ARType scope = id.getParent();
        Set<ARType> typeMappings = new HashSet<>();
        while (isUnresolved(typeMappings, scope)) {
            if (accepts(scope)) {
                typeMappings = scope.getDirectSubtypes().stream()
                        .filter(s -> s.getName().equals(id.getName())).collect(Collectors.toSet());
            }
            if (scope instanceof ARClass && isUnresolved(typeMappings, scope)) {
                    typeMappings.addAll(((ARClass) scope).getProcessedSuperclasses().stream()
                            .map(c -> c.getAccessibleTypes(id.getName()))
                            .reduce(new HashSet<>(), Sets::union));
            }
            scope = scope.getParent();
        }

        return typeMappings;
    }

    /**
     * True only while nothing has been found and there is still a scope to inspect; a null or
     * empty set counts as nothing found.
     */
    private static boolean isUnresolved(final Set<ARType> typeMappings, final ARType scope) {
        if (typeMappings == null || typeMappings.isEmpty()) {
            if (scope != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a scope's direct subtypes are searched by name in findIdentifierTypes.
     */
    abstract boolean accepts(ARType type);

    /**
     * Literals change no state, and their out ports are left as they are.
     */
    public Consumer<TypeAnalysisState> literalEffect(final Literal l, final Void v) {
        return state -> {

        };
    }

    /**
     * Maps the i-th returned value to the i-th declared output name of the parent. For example,
     * two value ports against outputs named a and b map a to port 0's data and b to port 1's. A
     * bare return has no ports and records nothing.
     */
    public Consumer<TypeAnalysisState> returnEffect(final Return r, final Void v) {
        return state -> {
            final ArrayList<InDataPort> returnValues = r.getInDataPorts();
            final List<VariableName> parentReturnValues = r.getParent().getOutData();
            assert returnValues.size() == 0 || returnValues.size() == parentReturnValues.size();

            for (int i = 0; i < returnValues.size(); i++) {
                state.addMapping(r.getParent(), parentReturnValues.get(i).getName(),
                        returnValues.get(i).getConnection().getData());
            }
        };
    }

    /**
     * The parent must be an ARFile or the cast fails. Each of the file's output names is mapped to
     * the file itself.
     */
    public Consumer<TypeAnalysisState> returnFileEffect(final ReturnFile r, final Void v) {
        return state -> {
            final ARFile file = (ARFile) r.getParent();
            file.getOutData().forEach(o -> {
                state.addMapping(file, o.getName(), Collections.singleton(file));
            });
        };
    }

    @SuppressWarnings("unchecked")
    public Consumer<TypeAnalysisState> importAllEffect(final ImportAllReceiver receiver, final Void v) {
        return state -> {
            assert receiver.getInDataPorts().size() == 1;
            final Set<ARType> imported = receiver.getInDataPorts().get(0).getConnection().getData();
            assert imported.size() <= 1;
            if (imported.size() == 0) {
                return;
            }
            final ARType file = imported.iterator().next();
            assert file instanceof ARFile;
            final ARFile currentFile = receiver.getARFile();
            currentFile.expandAccessibleTypes((ARFile) file);
            state.getMappings(file).forEach(m -> state.addMapping(currentFile, m.name, m.types));
        };
    }

    /**
     * Each in-port carries base types. ARClass entries become superclasses, and lazy files among
     * the same data are created. A lazy file is not itself added as a superclass here.
     */
    public Consumer<TypeAnalysisState> classEffect(final ARClass n, final Void v) {
        return state -> {
            for (final InDataPort port : n.getInDataPorts()) {
                final Set<ARClass> superclasses = port.getConnection().getData().stream()
                        .filter(t -> t instanceof ARClass).map(t -> (ARClass) t).collect(Collectors.toSet());
                final Set<LazyARFile> lazyFiles = lazyFiles(port.getConnection().getData());
                createFiles(lazyFiles);
                n.expandSuperclasses(superclasses);
            }
        };
    }

    /**
     * Only items of type TypeWithId named WSCollection contribute, through their items mapping;
     * everything else is dropped. The out values are replaced even when the result is empty.
     */
    public Consumer<TypeAnalysisState> unpackEffect(final UnpackArgument node, final Void v) {
        return state -> {
            final Set<ARType> data = new HashSet<>();
            for (final InDataPort port : node.getInDataPorts()) {
                for (final ARType item : port.getConnection().getData()) {
                    if (item instanceof TypeWithId && item.getName().equals("WSCollection")) {
                        data.addAll(state.getMapping(item, "items"));
                    }
                }
            }

            node.setOutDataPortsValues(data);
        };
    }

    /**
     * Port 0 carries the receiver types. Out connections are written only in the class-name case
     * below and are otherwise left unchanged.
     */
    public Consumer<TypeAnalysisState> invocationEffect(final MethodInvocation mi, final Void v) {
        return state -> {
            final Set<ARType> receiverTypes = mi.getInDataPorts().get(0).getConnection().getData();
            final Set<LazyARFile> lazyFiles = lazyFiles(receiverTypes);
            // If the filter rejects the call on any receiver type, each lazy receiver file first
            // gets a connector of bounded methods for this call and is then created.
            if (receiverTypes.stream().anyMatch(type -> filter.rejectInvocation(state, type, mi))) {
                lazyFiles.forEach(file -> file.updateConnector(connector -> InvocationConnectors.boundedMethodsFor(mi, file)));
                createFiles(lazyFiles);
            }
            // a call through the configured class name inside a class yields its superclasses
            if (enclosingClass(mi) != null && mi.getTarget() instanceof Identifier) {
                final Identifier target = (Identifier) mi.getTarget();
                if (className.equals(target.getName())) {
                    setOutputData(mi, Sets.newHashSet(enclosingClass(mi).getProcessedSuperclasses()));
                }
            }
        };
    }

    /**
     * Stream form of lazyFilesOf, used by the class and invocation effects.
     */
    private static Set<LazyARFile> lazyFiles(final Set<ARType> types) {
        return types.stream().filter(type -> type instanceof LazyARFile)
                .map(type -> (LazyARFile) type).collect(Collectors.toSet());
    }

    /**
     * Every connection of every out port receives the same set instance.
     */
    static void setOutputData(final AbstractRepresentationNode node, final Set<ARType> data) {
        node.getOutDataPorts().forEach(p -> p.getConnections().forEach(c -> c.setData(data)));
    }

    /**
     * Returns the nearest ARClass ancestor, never the node itself, or null when no ancestor is a
     * class.
     */
    private static ARClass enclosingClass(final AbstractRepresentationNode node) {
        AbstractRepresentationNode current = node;
        while (current.getParent() != null) {
            if (current.getParent() instanceof ARClass) {
                return (ARClass) current.getParent();
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Creates each lazy file's ARFile. Callers choose which files qualify.
     */
    private static void createFiles(final Set<LazyARFile> lazyFiles) {
        lazyFiles.forEach(LazyARFile::createArFile);
    }

    /**
     * Each overload casts arg to Void, so any non-null argument throws ClassCastException. Callers
     * pass null and get back the consumer for the node.
     */
    @Override
    public Object visit(final AbstractRepresentationNode n, final Object arg) {
        return nodeEffect(n, (Void) arg);
    }

    @Override
    public Object visit(final UnpackArgument n, final Object arg) {
        return unpackEffect(n, (Void) arg);
    }

    @Override
    public Object visit(final ImportAllReceiver receiver, final Object arg) {
        return importAllEffect(receiver, (Void) arg);
    }

    @Override
    public Object visit(final ReturnFile r, final Object arg) {
        return returnFileEffect(r, (Void) arg);
    }

    @Override
    public Object visit(final MemberExpression memberExpression, final Object arg) {
        return memberEffect(memberExpression, (Void) arg);
    }

    @Override
    public Object visit(final Return r, final Object arg) {
        return returnEffect(r, (Void) arg);
    }

    @Override
    public Object visit(final Literal l, final Object arg) {
        return literalEffect(l, (Void) arg);
    }

    @Override
    public Object visit(final Identifier identifier, final Object arg) {
        return identifierEffect(identifier, (Void) arg);
    }

    @Override
    public Object visit(final MethodInvocation mi, final Object arg) {
        return invocationEffect(mi, (Void) arg);
    }

    @Override
    public Object visit(final DefaultAssignment assignment, final Object arg) {
        return defaultAssignmentEffect(assignment, (Void) arg);
    }

    @Override
    public Object visit(final Assignment assignment, final Object arg) {
         // Assignments without a more specific overload land here; default assignments are routed
         // separately above.
         return assignmentEffect(assignment, (Void) arg);
    }

    @Override
    public Object visit(final ARClass n, final Object arg) {
        return classEffect(n, (Void) arg);
    }
}

/*
 * Extends the base visitor so that every enclosing scope contributes direct subtypes, identifier
 * lookups also draw on declarations from a shared name map, and writes through a dereference are
 * redirected to member expressions. The member effect leaves a RefType in each output set. A
 * dereferenced name mapped to such a ref is later found by the assignment effect, which turns it
 * into a synthetic member assignment. A dereference write therefore reaches a member only if the
 * member expression's effect ran earlier on the same state.
 */
package unnamed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Dereference;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Accepts every scope and also resolves names through a name-to-type map. It adds dereference
 * handling and tags member outputs with a RefType.
 */
public final class ScopedDataFlowVisitor extends DataFlowVisitor {
    private final Map<String, ARType> typesByName;

    public ScopedDataFlowVisitor(final Set<ARFile> files, final AnalysisFilter filter, final String className, Map<String, ARType> typesByName) {
        super(files, filter, className);
        this.typesByName = typesByName;
    }

    @Override
    final boolean accepts(final ARType type) {
        // Returning true makes findIdentifierTypes filter the direct subtypes of each scope it
        // walks through, so the nearest scope with a matching subtype stops the walk.
        return true;
    }

    @Override
    protected final Set<ARType> findIdentifierTypes(final Identifier id) {
        final Set<ARType> typeMappings = super.findIdentifierTypes(id);
        // Map declarations are added even when the scope walk already found matches, so both
        // sources are merged rather than one shadowing the other.
        typeMappings.addAll(resolveDeclarations(id.getName()));
        return typeMappings;
    }

    /**
     * Looks up the type registered under the name and keeps only its declarations with that exact
     * name. A null map or a missing entry gives an empty set.
     */
    private Set<ARType> resolveDeclarations(final String name) {
        final Set<ARType> declarations = new HashSet<>();
        if (typesByName != null) {
            final ARType file = typesByName.get(name);
            if (file != null) {
                for (final ARType declaration : file.getDeclarations()) {
                    if (declaration.getName().equals(name)) {
                        declarations.add(declaration);
                    }
                }
            }
        }
        return declarations;
    }

    @Override
    public final Consumer<TypeAnalysisState> assignmentEffect(final Assignment assignment, final Void v) {
        return state -> {
            final Set<ARType> rhsTypes = adjustRhsTypes(assignment, connectedData(assignment.getInDataPorts()));
            final AbstractRepresentationNode lhs = assignment.getLhs();
            if (lhs instanceof Identifier) {
                final String name = ((Identifier) lhs).getName();
                final Set<ARType> targets = declareTarget(assignment, name);
                targets.forEach(t -> state.addMapping(t, name, rhsTypes));
            } else if (lhs instanceof MemberExpression) {
                assignToMember(assignment, state, rhsTypes, (MemberExpression) lhs);
            } else if (lhs instanceof Dereference) {
                // The dereferenced name is resolved to the nearest scope that declares it, and
                // that scope's mappings for the name are scanned for refs left there by earlier
                // member effects.
                final String name = ((Dereference) lhs).getIdentifier().getName();
                final ARType type = ScopeLookup.find(assignment.getParent(), name);
                for (final ARType mapping : state.getMapping(type, name)) {
                    // Only refs are followed, since a plain type mapped to the name carries no
                    // member expression to write into.
                    if (mapping instanceof RefType) {
                        final MemberExpression deref = ((RefType) mapping).getOriginalMemberExpression();
                        final Assignment derefAssignment = new Assignment(deref, assignment.getRhs());
                        // The member's in-ports go first and the value ports second, so
                        // assignToMember reads the owner from port 0. For example, one object port
                        // plus one value port gives two ports, and connectedData then picks port
                        // 1, the value.
                        derefAssignment.getInDataPorts().addAll(deref.getInDataPorts());
                        derefAssignment.getInDataPorts().addAll(assignment.getInDataPorts());
                        ((Consumer<TypeAnalysisState>) derefAssignment.accept(this, v)).accept(state);
                    }
                }
            } else {
                throw new RuntimeException("Assignment lhs is of unsupported type [" + lhs.getClass() + "]");
            }
        };
    }

    @Override
    public final Consumer<TypeAnalysisState> memberEffect(final MemberExpression memberExpression, final Void v) {
        return state -> {
            super.memberEffect(memberExpression, v).accept(state);
            final RefType refType = RefType.getRefType(memberExpression);
            // Adds the ref to the existing output sets after the base effect has set them, so
            // later dereferences can find the original member expression.
            memberExpression.getOutDataPorts()
                    .forEach(op -> op.getConnections().forEach(c -> c.getData().add(refType)));
        };
    }

    @Override
    public final Object visit(final Dereference deref, final Object arg) {
        return (Consumer<TypeAnalysisState>) state -> {
            // A dereference outputs whatever its identifier resolves to, including any RefType
            // stored under the name, replacing the data on each outgoing connection.
            setOutputData(deref, resolveIdentifierTypes(deref.getIdentifier(), state));
        };
    }

    @Override
    public final Object visit(final MemberExpression memberExpression, final Object arg) {
        return memberEffect(memberExpression, (Void) arg);
    }

    @Override
    public final Object visit(final Assignment assignment, final Object arg) {
         return assignmentEffect(assignment, (Void) arg);
    }
}

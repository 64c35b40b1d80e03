/*
 * Resolves names to the AR nodes that declare them by walking scopes, and feeds the results into
 * data-flow type analysis. declareTarget, lookupMemberTypes and resolveIdentifierTypes all go
 * through resolveScope. resolveScope first climbs the enclosing non-class scopes and runs a
 * breadth-first search over parents and processed superclasses only when that climb finds nothing.
 * Declarations register the name in each declarer's scope through addNameToScope, so later lookups
 * from the same scopes see it. Identifier resolution falls back to scanning the whole file tree
 * for classes of the same name when no declarer yields a type.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class ScopeTypeResolver extends DataFlowVisitor {
    public ScopeTypeResolver(Set<ARFile> files, AnalysisFilter filter, String className) {
        super(files, filter, className);
    }

    @Override
    final boolean accepts(ARType type) {
        // Every ARType is accepted, classes included.
        return true;
    }

    @Override
    protected final Set<ARType> declareTarget(Assignment assignment, String name) {
        // Declaration mode: only variable declarations count as declarers, and each declarer found
        // gets the name added to its scope.
        return resolveScope(name, assignment.getParent(), true);
    }

    private static Set<ARType> resolveScope(String name, ARType parent, boolean declaration) {
        Set<ARType> declarers =
                findEnclosingDeclarers(name, parent, declaration);
        // The wide search runs only when the local climb found nothing, so a declaration in an
        // enclosing block or method shadows class and superclass members of the same name.
        if (declarers.isEmpty()) {
            declarers = searchDeclarers(name, parent,
                    declaration);
        }

        if (declaration) {
            // This changes the AR nodes themselves, so resolution with declaration true is not
            // read-only.
            declarers.forEach(declarer -> declarer.addNameToScope(name));
        }
        return declarers;
    }

    private static Set<ARType> findEnclosingDeclarers(
            String name, ARType parent, boolean declaration) {
        ARType current = parent;
        Set<ARType> declarers = new HashSet<>();
        // The climb stops at the first scope that yields a declarer, at a null parent, or at the
        // first ARClass. For example, from a block inside a method inside a class, it checks the
        // block, then the method, and never the class itself.
        while (declarers.isEmpty() && current != null && !(current instanceof ARClass)) {
            if (current.containsVariableDeclaration(name)) declarers.add(current);
            // In lookup mode a scope also counts as a declarer when one of its direct subtypes has
            // exactly this name, so nested type names resolve as well as variables.
            if (!declaration && current.getDirectSubtypes().stream().anyMatch(x -> x.getName().equals(name)))
                declarers.add(current);
            current = current.getParent();
        }
        return declarers;
    }

    private static Set<ARType> searchDeclarers(
            String name, ARType parent, boolean declaration) {
        //resolve scope with declarations
        Queue<ARType> queue = Lists.newLinkedList();
        ARType top;
        // Unlike the climb, this search collects every matching node it reaches, not just the
        // nearest.
        Set<ARType> declarers = new HashSet<>();
        queue.add(parent);
        while (!queue.isEmpty()) {
            top = queue.poll();
            if (top.containsVariableDeclaration(name)) declarers.add(top);
            if (!declaration && top.getDirectSubtypes().stream().anyMatch(x -> x.getName().equals(name)))
                declarers.add(top);
            // A class also widens the search to its processed superclasses, so inherited
            // declarations are found; one already waiting in the queue is not added twice.
            if (top instanceof ARClass) {
                //add superclasses
                ((ARClass) top).getProcessedSuperclasses().stream().filter(a -> !queue.contains(a))
                        .forEach(queue::add);
            }
            // The ARFile is the ceiling: every other node enqueues its parent, and the file does
            // not.
            if (!(top instanceof ARFile)) queue.add(top.getParent());
        }
        return declarers;
    }

    @Override
    protected final Set<ARType> lookupMemberTypes(
            TypeAnalysisState state, ARType type, String name) {
        Set<ARType> results = new HashSet<>();
        // Types reachable by name directly from type are included whether or not any declarer is
        // found.
        results.addAll(type.getAccessibleTypes(name));

        // resolve scopes
        resolveScope(name, type, false)
                .forEach(declarer -> {
                    // For each declarer the state's mapping for the name and the declarer's
                    // accessible types are merged into one result set.
                    results.addAll(state.getMapping(declarer, name));
                    results.addAll(declarer.getAccessibleTypes(name));
                });
        return results;
    }

    @Override
    protected final Set<ARType> resolveIdentifierTypes(Identifier identifier, TypeAnalysisState state) {
        Set<ARType> declarers =
                resolveScope(identifier.getName(), identifier.getParent(), false);
        Set<ARType> results = new HashSet<>();
        for (ARType declarer : declarers) {
            // maybe declarer is a class that this reference should be resolved in regard to
            results.addAll(state.resolveMapping(declarer, identifier.getName()));
            // Nested types of the declarer that carry the identifier's name are also candidate
            // types.
            results.addAll(declarer.getDirectSubtypes(identifier.getName()));
        }
        // Fallback when no declarer produced a type: every ARClass of that name anywhere in the
        // identifier's file.
        if (results.isEmpty()) {
            results = findNamedSubtypes(identifier.getARFile(), identifier.getName());
        }
        return results;
    }

    /**
     * Depth-first recursion over direct subtypes that collects ARClass nodes whose name matches
     * exactly, including tree itself.
     */
    private Set<ARType> findNamedSubtypes(ARType tree, String name) {
        Set<ARType> results = new HashSet<>();
        if (tree instanceof ARClass && tree.getName().equals(name)) results.add(tree);
        // Leaves end the recursion.
        if (tree.getDirectSubtypes().isEmpty()) return results;
        for (ARType type : tree.getDirectSubtypes()) {
            results.addAll(findNamedSubtypes(type, name));
        }
        return results;
    }
}

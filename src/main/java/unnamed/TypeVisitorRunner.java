package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Runs the scope pass over a parsed file and every type in it.
 */
final class TypeVisitorRunner {
    private final ScopeVisitor visitor;

    TypeVisitorRunner(ScopeVisitor visitor) {
        this.visitor = visitor;
    }

    void visitTypes(ARFile file) {
        visitor.visitType(file);
        file.getDescendants().stream().filter(n -> n instanceof ARType).forEach(t -> visitor.visitType((ARType) t));
    }
}

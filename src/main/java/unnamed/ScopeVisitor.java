package unnamed;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;

/**
 * Fills a type's scope with the names it declares: its parameters and the names its own statements
 * assign; the assigned identifiers become its variable declarations.
 */
public class ScopeVisitor {

    public void visitType(ARType type) {
        if (type instanceof ARMethod) {
            ARMethod method = (ARMethod) type;
            method.getParameters().forEach(type::addNameToScope);
            type.addNameToScope(method.getVarargs());
            type.addNameToScope(method.getKwargs());
        }
        for (AbstractRepresentationNode statement : type.getCfg()) {
            if (statement instanceof Assignment && ((Assignment) statement).getLhs() instanceof Identifier) {
                Identifier lhs = (Identifier) ((Assignment) statement).getLhs();
                type.addNameToScope(lhs.getName());
                if (!type.containsVariableDeclaration(lhs.getName())) {
                    type.getVariableDeclarations().add(lhs);
                }
            }
        }
    }
}

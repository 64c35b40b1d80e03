package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Sets the parent of every node of a parsed tree: the nearest enclosing type. A type's own parent
 * is the type it is declared in.
 */
final class ParentLinkingVisitor extends ARVisitor<Void, ARType> {
    private final AbstractArParser parser;

    ParentLinkingVisitor(AbstractArParser parser, byte mode) {
        this.parser = parser;
    }

    @Override
    public Void visit(AbstractRepresentationNode node, ARType parent) {
        node.setParent(parent);
        ARType enclosing = node instanceof ARType ? (ARType) node : parent;
        for (AbstractRepresentationNode child : node.getChildren()) {
            if (child != null) {
                child.accept(this, enclosing);
            }
        }
        return null;
    }
}

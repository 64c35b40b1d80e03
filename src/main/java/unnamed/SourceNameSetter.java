/*
 * Walks the whole tree under the root at construction and gives every FunctionNode the supplied
 * source name; other nodes are left as they are.
 */
package unnamed;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public final class SourceNameSetter implements NodeVisitor {

    private String sourceName;

    public SourceNameSetter(final AstNode rootNode, final String sourceName) {
        this.sourceName = sourceName;
        rootNode.visit(this);
    }

    @Override
    public final boolean visit(final AstNode node) {
        if (node instanceof FunctionNode) {
            ((FunctionNode) node).setSourceName(sourceName);
        }
        // Returning true keeps the walk going into nested functions.
        return true;
    }
}

package unnamed;

/**
 * Generic visit: visits the children of a node in order and returns the last child's result, or
 * null for a node without children.
 */
public abstract class BaseVisitor<T> implements ParseTreeVisitor<T> {

    @Override
    public T visit(ParseTreeNode node) {
        T result = null;
        for (BaseNode child : node.getChildren()) {
            result = child.accept(this);
        }
        return result;
    }

    @Override
    public T visitNode(BaseNode node) {
        return visit(node);
    }

    @Override
    public T accept(BaseNode node) {
        return visit(node);
    }
}

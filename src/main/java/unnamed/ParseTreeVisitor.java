package unnamed;

/**
 * A visitor of parse-tree nodes. The three methods are the one generic visit under the names the
 * node families call it by; TypedParseTreeVisitor adds a typed visit per node class.
 */
public interface ParseTreeVisitor<T> {
    T visit(ParseTreeNode node);

    T visitNode(BaseNode node);

    T accept(BaseNode node);
}

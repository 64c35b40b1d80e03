package unnamed;

public class Node42 extends BaseNode {
    /**
     * Delegates to findChild with Node43 as the wanted child type.
     */
    public final Node43 asNode43() {
        return findChild(Node43.class);
    }

    public Node42(BaseNode parent, int ownIndex) {
        super(parent, ownIndex);
    }

    @Override
    public final int typeCode() {
        return 42;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // Visitors implementing TypedParseTreeVisitor get the typed overload; any other visitor falls back
        // to the generic visitNode.
        if (visitor instanceof TypedParseTreeVisitor) {
            return ((TypedParseTreeVisitor<? extends T>)visitor).visit(this);
        }
        return visitor.visitNode(this);
    }
}

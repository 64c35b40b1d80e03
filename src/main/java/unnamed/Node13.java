package unnamed;

public class Node13 extends BaseNode {
    /**
     * Delegates to findChild with Node14 as the wanted child type.
     */
    public final Node14 asNode14() {
        return findChild(Node14.class);
    }

    public Node13(BaseNode parent, int ownIndex) {
        super(parent, ownIndex);
    }

    @Override
    public final int typeCode() {
        return 13;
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

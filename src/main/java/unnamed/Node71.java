package unnamed;

public final class Node71 extends BaseNode {
    public Node71(BaseNode parent, int ownIndex) {
        super(parent, ownIndex);
    }

    @Override
    public final int typeCode() {
        return 71;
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

/*
 * Parse-tree node with type code 8 that offers typed lookups for Node9, Node8 and OpcodeNode29
 * children through findChild, and dispatches visitors through accept.
 */
package unnamed;

public class Node8 extends BaseNode {
    public final Node9 asNode9() {
        return findChild(Node9.class);
    }

    /**
     * Passes Node8's own class to findChild, so one Node8 can be reached from another Node8.
     */
    public final Node8 asNode8() {
        return findChild(Node8.class);
    }

    public final OpcodeNode29 asOpcodeNode29() {
        return findChild(OpcodeNode29.class);
    }

    public Node8(BaseNode parent, int ownIndex) {
        super(parent, ownIndex);
    }

    @Override
    public final int typeCode() {
        return 8;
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

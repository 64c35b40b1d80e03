package unnamed;

/**
 * A final BaseNode subclass whose opcode is always 4, dispatched through accept.
 */
public final class OpcodeNode4 extends BaseNode
{
    public OpcodeNode4(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 4;}

    /**
     * Visitors that are TypedParseTreeVisitor get the TypedParseTreeVisitor overload; others use ParseTreeVisitor's visit.
     */
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {return ((visitor instanceof TypedParseTreeVisitor) ? (T) ((TypedParseTreeVisitor)visitor).visit(this) : visitor.visit(this));}
}

package unnamed;

/**
 * A final BaseNode subclass whose opcode is always 92, dispatched through accept.
 */
public final class OpcodeNode92 extends BaseNode
{
    public OpcodeNode92(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 92;}

    /**
     * Visitors that are TypedParseTreeVisitor get the TypedParseTreeVisitor overload; others use ParseTreeVisitor's visit.
     */
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {return ((visitor instanceof TypedParseTreeVisitor) ? (T) ((TypedParseTreeVisitor)visitor).visit(this) : visitor.visit(this));}
}

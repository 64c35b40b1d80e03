package unnamed;

/**
 * A final BaseNode subclass whose opcode is always 3, dispatched through accept.
 */
public final class OpcodeNode3 extends BaseNode
{
    public OpcodeNode3(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 3;}

    /**
     * Visitors that are TypedParseTreeVisitor get the TypedParseTreeVisitor overload; others use ParseTreeVisitor's visit.
     */
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {return ((visitor instanceof TypedParseTreeVisitor) ? (T) ((TypedParseTreeVisitor)visitor).visit(this) : visitor.visit(this));}
}

package unnamed;

/**
 * A final BaseNode subclass whose opcode is always 76, dispatched through accept.
 */
public final class OpcodeNode76 extends BaseNode
{
    public OpcodeNode76(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 76;}

    /**
     * Visitors that are TypedParseTreeVisitor get the TypedParseTreeVisitor overload; others use ParseTreeVisitor's visit.
     */
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {return ((visitor instanceof TypedParseTreeVisitor) ? (T) ((TypedParseTreeVisitor)visitor).visit(this) : visitor.visit(this));}
}

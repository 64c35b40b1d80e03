package unnamed;

/**
 * A BaseNode subclass whose opcode is fixed at 29; not final, so it can be subclassed.
 */
public class OpcodeNode29 extends BaseNode
{
    public OpcodeNode29(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 29;}

    /**
     * Visitors that are TypedParseTreeVisitor get the TypedParseTreeVisitor overload; others use ParseTreeVisitor's visit.
     */
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {return ((visitor instanceof TypedParseTreeVisitor) ? (T) ((TypedParseTreeVisitor)visitor).visit(this) : visitor.visit(this));}
}

package unnamed;

/**
 * A final BaseNode subclass whose opcode is always 0, dispatched through accept.
 */
public final class OpcodeNode0 extends BaseNode
{
    public OpcodeNode0(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 0;}

    /**
     * Visitors that are NodeVisitor2 get the NodeVisitor2 overload; others use Visitable's visit.
     */
    @Override
    public final <T> T accept(Visitable<? extends T> visitor) {return ((visitor instanceof NodeVisitor2) ? (T) ((NodeVisitor2)visitor).visit(this) : visitor.visit(this));}
}

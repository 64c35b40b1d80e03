package unnamed;

/**
 * A BaseNode subclass whose opcode is fixed at 103; not final, so it can be subclassed.
 */
public class OpcodeNode103 extends BaseNode
{
    public OpcodeNode103(BaseNode parent, int ownIndex)
    {super(parent, ownIndex);}

    @Override
    public final int opcode() {return 103;}

    /**
     * Visitors that are NodeVisitor2 get the NodeVisitor2 overload; others use Visitable's visit.
     */
    @Override
    public final <T> T accept(Visitable<? extends T> visitor) {return ((visitor instanceof NodeVisitor2) ? (T) ((NodeVisitor2)visitor).visit(this) : visitor.visit(this));}
}

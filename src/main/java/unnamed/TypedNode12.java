package unnamed;

public final class TypedNode12 extends BaseNode {
   public TypedNode12(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 12;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // NodeVisitor2 visitors reach visit(TypedNode12). All other visitors fall back to their own
      // accept method.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

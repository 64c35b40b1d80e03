package unnamed;

public final class TypedNode2 extends BaseNode {
   public TypedNode2(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 2;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // NodeVisitor2 visitors reach visit(TypedNode2), and others use generic accept.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

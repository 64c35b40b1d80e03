package unnamed;

public final class TypedNode80 extends BaseNode {
   public TypedNode80(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 80;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed dispatch for NodeVisitor2, and generic accept for every other visitor.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

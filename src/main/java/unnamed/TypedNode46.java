package unnamed;

public final class TypedNode46 extends BaseNode {
   public TypedNode46(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 46;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed dispatch when supported, and the visitor's generic accept otherwise.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

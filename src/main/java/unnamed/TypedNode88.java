package unnamed;

public final class TypedNode88 extends BaseNode {
   public TypedNode88(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 88;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed overload when available, and the visitor's generic accept otherwise.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

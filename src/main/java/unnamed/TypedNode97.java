package unnamed;

public final class TypedNode97 extends BaseNode {
   public TypedNode97(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 97;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Dispatch depends on NodeVisitor2 support, with generic accept used as the fallback.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode78 extends BaseNode {
   public TypedNode78(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 78;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed dispatch applies only to NodeVisitor2, and every other visitor takes the accept
      // fallback.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode82 extends BaseNode {
   public TypedNode82(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 82;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Visitors that lack NodeVisitor2 fall back to generic accept.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode83 extends BaseNode {
   public TypedNode83(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 83;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Dispatch splits on whether the visitor implements NodeVisitor2, or uses the generic accept
      // path.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode34 extends BaseNode {
   public TypedNode34(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 34;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // NodeVisitor2 visitors receive visit(TypedNode34), and others use their own accept.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

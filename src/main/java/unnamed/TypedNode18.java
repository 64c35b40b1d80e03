package unnamed;

public final class TypedNode18 extends BaseNode {
   public TypedNode18(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 18;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // NodeVisitor2 gets visit(TypedNode18). Other visitors use their own accept.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

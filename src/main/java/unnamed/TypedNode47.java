package unnamed;

public final class TypedNode47 extends BaseNode {
   public TypedNode47(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 47;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed overload for NodeVisitor2, and generic accept for every other visitor.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode77 extends BaseNode {
   public TypedNode77(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 77;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // The typed overload is used for NodeVisitor2, and generic accept for the rest.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

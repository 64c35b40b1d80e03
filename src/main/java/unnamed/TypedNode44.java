package unnamed;

public final class TypedNode44 extends BaseNode {
   public TypedNode44(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 44;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // The instanceof check chooses between the typed overload and generic accept.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

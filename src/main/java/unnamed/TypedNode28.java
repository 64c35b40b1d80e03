package unnamed;

public final class TypedNode28 extends BaseNode {
   public TypedNode28(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 28;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // NodeVisitor2 visitors get the typed overload. Others get the generic accept call.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

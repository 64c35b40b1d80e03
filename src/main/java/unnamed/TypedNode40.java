package unnamed;

public final class TypedNode40 extends BaseNode {
   public TypedNode40(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 40;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Dispatch picks the typed overload or the generic accept path.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

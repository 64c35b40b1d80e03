package unnamed;

public final class TypedNode90 extends BaseNode {
   public TypedNode90(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 90;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // The instanceof test routes to the typed overload or to the generic accept fallback.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

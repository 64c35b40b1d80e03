package unnamed;

public final class TypedNode69 extends BaseNode {
   public TypedNode69(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 69;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // A NodeVisitor2 gets the typed overload for this exact class. Any other visitor receives
      // the node through its own accept method instead.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode45 extends BaseNode {
   public TypedNode45(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 45;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed dispatch applies only for NodeVisitor2, otherwise the visitor's own accept is
      // called.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

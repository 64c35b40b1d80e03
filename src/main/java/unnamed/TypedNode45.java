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
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Typed dispatch applies only for TypedParseTreeVisitor, otherwise the visitor's own accept is
      // called.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

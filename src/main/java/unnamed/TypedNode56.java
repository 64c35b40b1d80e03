package unnamed;

public final class TypedNode56 extends BaseNode {
   public TypedNode56(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 56;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // The instanceof test picks typed dispatch for TypedParseTreeVisitor and the generic path for other
      // visitors.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

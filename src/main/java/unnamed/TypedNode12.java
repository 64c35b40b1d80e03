package unnamed;

public final class TypedNode12 extends BaseNode {
   public TypedNode12(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 12;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor visitors reach visit(TypedNode12). All other visitors fall back to their own
      // accept method.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

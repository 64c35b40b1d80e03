package unnamed;

public final class TypedNode83 extends BaseNode {
   public TypedNode83(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 83;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Dispatch splits on whether the visitor implements TypedParseTreeVisitor, or uses the generic accept
      // path.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

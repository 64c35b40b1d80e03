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
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor visitors get the typed overload. Others get the generic accept call.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode47 extends BaseNode {
   public TypedNode47(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 47;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Typed overload for TypedParseTreeVisitor, and generic accept for every other visitor.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

package unnamed;

public final class TypedNode77 extends BaseNode {
   public TypedNode77(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 77;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // The typed overload is used for TypedParseTreeVisitor, and generic accept for the rest.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

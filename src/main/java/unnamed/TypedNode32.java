package unnamed;

public final class TypedNode32 extends BaseNode {
   public TypedNode32(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 32;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Visitors without TypedParseTreeVisitor are handled through their own accept method.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

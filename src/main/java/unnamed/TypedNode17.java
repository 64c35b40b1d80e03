package unnamed;

public final class TypedNode17 extends BaseNode {
   public TypedNode17(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 17;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Visitors that are not TypedParseTreeVisitor are handed the node back through their own accept
      // method.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

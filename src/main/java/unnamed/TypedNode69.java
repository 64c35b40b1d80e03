package unnamed;

public final class TypedNode69 extends BaseNode {
   public TypedNode69(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 69;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A TypedParseTreeVisitor gets the typed overload for this exact class. Any other visitor receives
      // the node through its own accept method instead.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

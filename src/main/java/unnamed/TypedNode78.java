package unnamed;

public final class TypedNode78 extends BaseNode {
   public TypedNode78(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 78;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Typed dispatch applies only to TypedParseTreeVisitor, and every other visitor takes the accept
      // fallback.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

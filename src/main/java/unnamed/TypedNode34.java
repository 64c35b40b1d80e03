package unnamed;

public final class TypedNode34 extends BaseNode {
   public TypedNode34(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 34;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor visitors receive visit(TypedNode34), and others use their own accept.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

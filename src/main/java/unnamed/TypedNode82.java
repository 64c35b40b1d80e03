/*
 * Final node type with code 82, built from a parent and ownIndex through BaseNode.
 * TypedParseTreeVisitor visitors receive visit(TypedNode82), and the result is cast to T.
 */
package unnamed;

public final class TypedNode82 extends BaseNode {
   public TypedNode82(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 82;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Visitors that lack TypedParseTreeVisitor fall back to generic accept.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

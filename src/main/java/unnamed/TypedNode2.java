/*
 * Final node type with code 2, built from a parent and ownIndex through BaseNode. The typed
 * visitor's result is cast back to T without a check.
 */
package unnamed;

public final class TypedNode2 extends BaseNode {
   public TypedNode2(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 2;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor visitors reach visit(TypedNode2), and others use generic accept.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

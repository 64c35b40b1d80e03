/*
 * Final node type with code 81. Accept uses the TypedNode81 overload for TypedParseTreeVisitor
 * visitors and each visitor's own accept otherwise.
 */
package unnamed;

public final class TypedNode81 extends BaseNode {
   public TypedNode81(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 81;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

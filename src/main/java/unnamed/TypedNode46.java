/*
 * Node of type code 46 with two-way visitor dispatch on TypedParseTreeVisitor support.
 */
package unnamed;

public final class TypedNode46 extends BaseNode {
   public TypedNode46(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 46;
   }

   /**
    * Passing this selects the visit overload for TypedNode46 at compile time.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

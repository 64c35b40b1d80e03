/*
 * A parse-tree node of type code 21 that forwards visitors to visit(TypedNode21) when possible.
 */
package unnamed;

public final class TypedNode21 extends BaseNode {
   public TypedNode21(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 21;
   }

   /**
    * The cast of the typed overload's result to T is unchecked.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

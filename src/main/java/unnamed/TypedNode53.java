/*
 * Node of type code 53 dispatching TypedParseTreeVisitor visitors to visit(TypedNode53) and others
 * to accept.
 */
package unnamed;

public final class TypedNode53 extends BaseNode {
   public TypedNode53(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 53;
   }

   /**
    * The static type of this picks the TypedNode53 overload of visit.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

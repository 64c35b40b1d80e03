/*
 * Node of type code 90 that routes visitors through visit(TypedNode90) or their generic accept.
 */
package unnamed;

public final class TypedNode90 extends BaseNode {
   public TypedNode90(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 90;
   }

   /**
    * The instanceof test guards the visitor cast, so that cast cannot throw ClassCastException.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

/*
 * Node of type code 44 that calls visit(TypedNode44) on typed visitors and generic accept
 * otherwise.
 */
package unnamed;

public final class TypedNode44 extends BaseNode {
   public TypedNode44(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 44;
   }

   /**
    * The cast to T is unchecked, so T comes from the caller's visitor type.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

/*
 * Node of type code 88 that prefers the typed visit overload when the visitor offers one.
 */
package unnamed;

public final class TypedNode88 extends BaseNode {
   public TypedNode88(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 88;
   }

   /**
    * The generic branch passes this node to the visitor's own accept.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

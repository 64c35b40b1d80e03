/*
 * Node of type code 27 that exposes its Node13 child and dispatches visitors by type.
 */
package unnamed;

public final class TypedNode27 extends BaseNode {
   public TypedNode27(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 27;
   }

   /**
    * Finds the child of class Node13 through the inherited findChild lookup.
    */
   public final Node13 getNode13() {
      return this.findChild(Node13.class);
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

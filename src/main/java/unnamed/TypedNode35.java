/*
 * Node of type code 35 that exposes a TypedNode36 child and dispatches visitors by type.
 */
package unnamed;

public final class TypedNode35 extends BaseNode {
   public TypedNode35(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 35;
   }

   /**
    * Searches the children for a TypedNode36 through findChild.
    */
   public final TypedNode36 getTypedNode36() {
      return this.findChild(TypedNode36.class);
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

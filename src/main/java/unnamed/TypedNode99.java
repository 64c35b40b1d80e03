/*
 * Node of type code 99 with typed visitor dispatch and a getter for its OpcodeNode29 child.
 */
package unnamed;

public final class TypedNode99 extends BaseNode {
   public TypedNode99(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 99;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor visitors take the typed overload, and others use generic accept.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

   /**
    * Looks up the child of class OpcodeNode29 through the inherited findChild.
    */
   public final OpcodeNode29 getOpcodeNode29() {
      return this.findChild(OpcodeNode29.class);
   }

}

/*
 * Node of type code 26, where accept picks the typed visit overload or the visitor's generic
 * accept.
 */
package unnamed;

public final class TypedNode26 extends BaseNode {
   public TypedNode26(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 26;
   }

   /**
    * The cast to T is unchecked by the compiler.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

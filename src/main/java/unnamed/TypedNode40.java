/*
 * Node of type code 40, where visitors without typed support get the node through their generic
 * accept.
 */
package unnamed;

public final class TypedNode40 extends BaseNode {
   public TypedNode40(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 40;
   }

   /**
    * The result of visit is cast to T without a check.
    */
   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

/*
 * Node of type code 36 whose typed visit overload is chosen for TypedParseTreeVisitor visitors.
 */
package unnamed;

public class TypedNode36 extends BaseNode {
   public TypedNode36(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   /**
    * Final methods keep code 36 and this dispatch in any subclass.
    */
   @Override
   public final int typeCode() {
      return 36;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

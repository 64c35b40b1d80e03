/*
 * A parse-tree node with type code 15 that dispatches visitors by whether they are typed.
 */
package unnamed;

public class TypedNode15 extends BaseNode {
   public TypedNode15(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   /**
    * Final here, so subclasses keep code 15.
    */
   @Override
   public final int typeCode() {
      return 15;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

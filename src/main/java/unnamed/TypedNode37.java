/*
 * Extendable node of type code 37 routing TypedParseTreeVisitor visitors to their
 * visit(TypedNode37) overload.
 */
package unnamed;

public class TypedNode37 extends BaseNode {
   public TypedNode37(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   /**
    * Both methods are final, so subclasses cannot change the code or the dispatch.
    */
   @Override
   public final int typeCode() {
      return 37;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

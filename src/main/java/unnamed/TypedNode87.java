/*
 * Subclassable node of type code 87 with typed visitor dispatch and a generic accept fallback.
 */
package unnamed;

public class TypedNode87 extends BaseNode {
   public TypedNode87(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   /**
    * Final, so any subclass still reports 87.
    */
   @Override
   public final int typeCode() {
      return 87;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

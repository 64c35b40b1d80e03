/*
 * Final node type with code 18, built from a parent and ownIndex through BaseNode. Its accept
 * casts the visitor's result to T without a check.
 */
package unnamed;

public final class TypedNode18 extends BaseNode {
   public TypedNode18(BaseNode parent, int ownIndex) {
      super(parent, ownIndex);
   }

   @Override
   public final int typeCode() {
      return 18;
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // TypedParseTreeVisitor gets visit(TypedNode18). Other visitors use their own accept.
      return visitor instanceof TypedParseTreeVisitor ? (T) ((TypedParseTreeVisitor) visitor).visit(this) : visitor.accept(this);
   }

}

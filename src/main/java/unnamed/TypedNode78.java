package unnamed;

public final class TypedNode78 extends BaseNode {
   public TypedNode78(BaseNode context, int metadataLength) {
      super(context, metadataLength);
   }

   @Override
   public final int typeCode() {
      return 78;
   }

   @Override
   public final <T> T accept(Visitable<? extends T> visitor) {
      // Typed dispatch applies only to NodeVisitor2, and every other visitor takes the accept
      // fallback.
      return visitor instanceof NodeVisitor2 ? (T) ((NodeVisitor2) visitor).visit(this) : visitor.accept(this);
   }

}

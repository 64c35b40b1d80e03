package unnamed;

/**
 * Transfer rule that turns a call on KnownTypes.TARGET_TYPE with a constant, concrete method
 * argument into a MethodContext for that method.
 */
public final class TypeRule implements TransferRule {

   private final static StateSet emptyState = StateSets.of(new int[1]);

   @Override
   public final RuleResult match(TypeState curState, CfgNode currNode, CallSite t, ArgumentValue[] args) {
      Object obj;
      MethodRef method;
      // Returns null (no match) unless the receiver is TARGET_TYPE and args[0] is a constant
      // MethodRef that is neither abstract nor native; args must hold at least one element.
      if (!t.getReceiverType().equals(KnownTypes.TARGET_TYPE) || !((obj = args[0]) instanceof ConstantArgument && ((ConstantArgument) obj).value instanceof MethodRef) || (method = (MethodRef)((ConstantArgument)args[0]).value).isAbstract() || method.isNative()){
         return null;
      } else {
         return new MethodContext( new MethodTarget(method) ) ;
      }
   }

   @Override
   public final StateSet getState(TypeState curState, CfgNode currNode) {
      // Nodes of TARGET_TYPE get the shared single-entry state; every other node falls back to the
      // default set.
      if (KnownTypes.TARGET_TYPE.equals(currNode.type)) {
         return emptyState;
      } else {
         return DefaultStateSet.INSTANCE;
      }
   }
}

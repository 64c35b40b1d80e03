package unnamed;

public final class GetClassInterceptor implements Interceptor {
    /**
     * Reference to Object.getClass(); calls matching it are intercepted.
     */
    public static final MethodReference getClassMethodRef = MethodReference
            .of(ConstantValue.OBJECT, "getClass", "()Ljava/lang/Class;");

    private final static NativeValue getClassResult = NativeValueFactory.of(new int[1]);

    @Override
    public final InterceptResult interceptInvoke(CallGraphNode callNode, CallGraphEdge callEdge, MemberEntry member, Argument[] args) {
        if (member.getMethodReference().equals(getClassMethodRef)) {
            // The result is modeled as the receiver itself, taken from args[0].
            return new MethodContext(new ObjectRef(args[0].getValue()));
        }
        return null;
    }

    @Override
    public final NativeValue lookupNative(CallGraphNode node, CallGraphEdge callEdge) {
        if (callEdge.reference.equals(getClassMethodRef)) {
            // getClass is treated as native with a one-element int result; every other edge
            // reports NOT_NATIVE.
            return getClassResult;
        }
        return NativeValues.NOT_NATIVE;
    }
}

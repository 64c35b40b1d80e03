package unnamed;

public final class MethodContext2 implements ContextProvider {
    final CallTarget method;
    private final KeyedRef nameArg;

    public MethodContext2(CallTarget method, KeyedRef name) {
        this.method = method;
        this.nameArg = name;
    }

    @Override
    public final Context getContext(ContextKind slot) {
        if (slot == ContextKind.TARGET) {
            return this.method;
        } else if (slot == ContextKind.SLOTS[0]) {
            if (this.method instanceof MethodTarget) {
                GraphMethod graphMethod = ((MethodTarget) this.method).graphMethod;
                return new ValueContext(graphMethod);
            } else {
                return null;
            }
        } else {
            return slot == ContextKind.SLOTS[1] ? new ValueContext(this.nameArg.ref) : null;
        }
    }

    @Override
    public final String toString() {
        return "GetMethodContext<" + method + ", " + nameArg + ">";
    }

    @Override
    public final int hashCode() {
        return 6367 * method.hashCode() * nameArg.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (this.getClass().equals(object.getClass())) {
            MethodContext2 oc = (MethodContext2) object;
            return method.equals(oc.method) && nameArg.equals(oc.nameArg);
        } else {
            return false;
        }
    }

    public final String getName() {
        return (String) this.nameArg.key;
    }
}

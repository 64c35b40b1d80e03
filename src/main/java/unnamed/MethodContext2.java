package unnamed;

import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextItem;
import com.ibm.wala.ipa.callgraph.ContextKey;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.FilteredPointerKey.SingleClassFilter;

public final class MethodContext2 implements Context {
    final TypeAbstraction method;
    private final ConstantKey nameArg;

    public MethodContext2(TypeAbstraction method, ConstantKey name) {
        this.method = method;
        this.nameArg = name;
    }

    @Override
    public final ContextItem get(ContextKey slot) {
        if (slot == ContextKey.RECEIVER) {
            return this.method;
        } else if (slot == ContextKey.PARAMETERS[0]) {
            if (this.method instanceof PointType) {
                IClass graphMethod = ((PointType) this.method).getIClass();
                return new SingleClassFilter(graphMethod);
            } else {
                return null;
            }
        } else {
            return slot == ContextKey.PARAMETERS[1] ? new SingleClassFilter(this.nameArg.getConcreteType()) : null;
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
        return (String) this.nameArg.getValue();
    }
}

/*
 * A call-graph context built from a receiver type abstraction and a constant key for a name. It
 * answers WALA context-key lookups from those two fields, and equality, hashing and toString all
 * use both of them.
 */
package unnamed;

import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextItem;
import com.ibm.wala.ipa.callgraph.ContextKey;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.FilteredPointerKey.SingleClassFilter;

public final class GetMethodContext implements Context {
    final TypeAbstraction receiverType;
    private final ConstantKey nameKey;

    public GetMethodContext(TypeAbstraction receiverType, ConstantKey name) {
        this.receiverType = receiverType;
        this.nameKey = name;
    }

    @Override
    public final ContextItem get(ContextKey slot) {
        // The receiver slot gives the abstraction itself. Parameter slot 0 is filtered to the
        // receiver's class only when the abstraction is a PointType. Slot 1 is filtered to the
        // concrete type of the name constant, and any other slot gives null.
        if (slot == ContextKey.RECEIVER) {
            return this.receiverType;
        } else if (slot == ContextKey.PARAMETERS[0]) {
            if (this.receiverType instanceof PointType) {
                IClass receiverClass = ((PointType) this.receiverType).getIClass();
                return new SingleClassFilter(receiverClass);
            } else {
                return null;
            }
        } else {
            return slot == ContextKey.PARAMETERS[1] ? new SingleClassFilter(this.nameKey.getConcreteType()) : null;
        }
    }

    @Override
    public final String toString() {
        return "GetMethodContext<" + receiverType + ", " + nameKey + ">";
    }

    @Override
    public final int hashCode() {
        return 6367 * receiverType.hashCode() * nameKey.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (this.getClass().equals(object.getClass())) {
            GetMethodContext other = (GetMethodContext) object;
            return receiverType.equals(other.receiverType) && nameKey.equals(other.nameKey);
        } else {
            return false;
        }
    }

    public final String getName() {
        // The key's value must be a String; any other value makes the cast throw
        // ClassCastException.
        return (String) this.nameKey.getValue();
    }
}

/*
 * WALA context selector that gives each call to Object.getClass() a context keyed on the
 * receiver's concrete type, so such calls are analyzed per receiver type; getCalleeTarget returns
 * null for every other call.
 */
package unnamed;

import com.ibm.wala.analysis.reflection.JavaTypeContext;
import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextSelector;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.intset.EmptyIntSet;
import com.ibm.wala.util.intset.IntSet;
import com.ibm.wala.util.intset.IntSetUtil;

public final class GetClassInterceptor implements ContextSelector {
    public static final MethodReference getClassMethodRef = MethodReference
            .findOrCreate(TypeReference.JavaLangObject, "getClass", "()Ljava/lang/Class;");

    /**
     * new int[1] is {0}, so the set holds only parameter 0, the receiver.
     */
    private final static IntSet receiverParameter = IntSetUtil.make(new int[1]);

    @Override
    public final Context getCalleeTarget(CGNode node, CallSiteReference site, IMethod callee, InstanceKey[] args) {
        if (callee.getReference().equals(getClassMethodRef)) {
            // args[0] is the receiver's instance key, reduced here to its concrete type.
            return new JavaTypeContext(new PointType(args[0].getConcreteType()));
        }
        return null;
    }

    @Override
    public final IntSet getRelevantParameters(CGNode node, CallSiteReference site) {
        if (site.getDeclaredTarget().equals(getClassMethodRef)) {
            return receiverParameter;
        }
        return EmptyIntSet.instance;
    }
}

/*
 * Gives WALA call-graph nodes for Class.getMethod and Class.getDeclaredMethod a GetMethodContext
 * when the receiver is a known class constant and the method name is a string literal.
 * getRelevantParameters tells WALA that only the receiver matters at those call sites, and
 * getCalleeTarget then builds the context from the receiver class and the name. Every other case
 * returns null. With excludeStandard set, classes from the Primordial and Extension loaders get no
 * context either.
 */
package unnamed;

import com.ibm.wala.analysis.reflection.GetMethodContextInterpreter;
import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextSelector;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.SymbolTable;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.intset.EmptyIntSet;
import com.ibm.wala.util.intset.IntSet;
import com.ibm.wala.util.intset.IntSetUtil;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class ReflectionContextFactory implements ContextSelector {
    private final boolean excludeStandard;
    /**
     * The two reflective lookup methods whose call sites get special contexts.
     */
    private static final Collection<MethodReference> getMethodReferences;
    /**
     * The set {0}, index 0 being the receiver argument.
     */
    private static final IntSet receiverParameter;

    public ReflectionContextFactory(boolean excludeStandard) {
        this.excludeStandard = excludeStandard;
    }



    @Override
    public final Context getCalleeTarget(CGNode node, CallSiteReference site, IMethod callee, InstanceKey[] args) {
        // args[0] is the receiver Class object; a receiver that is not a class constant ends with
        // null.
        if (args != null && args.length > 0) {
            InstanceKey arg = args[0];
            boolean isGetMethodOnType = getMethodReferences.contains(callee.getReference()) && getClassConstant(arg) != null;
            if (!isGetMethodOnType) {
                return null;
            } else {
                SymbolTable symbolTable = node.getIR().getSymbolTable();
                SSAAbstractInvokeInstruction[] invokes = node.getIR().getCalls(site);
                // The name is read from a single invoke instruction, so a site that maps to zero
                // or several instructions gives up.
                if (invokes.length != 1) {
                    return null;
                } else {
                    // Use 0 is the receiver and use 1 the method-name argument; only a string
                    // constant can name the method, as in getMethod("run").
                    int nameUse = invokes[0].getUse(1);
                    if (symbolTable.isStringConstant(invokes[0].getUse(1))) {
                        String name = symbolTable.getStringValue(nameUse);
                        ConstantKey nameKey = new ConstantKey<String>(name, node.getClassHierarchy().lookupClass(TypeReference.JavaLangString));
                        IClass target = getClassConstant(args[0]);
                        // With excludeStandard false, the context is made for any class; otherwise
                        // only classes outside the Primordial and Extension loaders get one.
                        if (!this.excludeStandard || !target.getClassLoader().getReference().equals(ClassLoaderReference.Primordial) && !target.getClassLoader().getReference().equals(ClassLoaderReference.Extension)) {
                            return new GetMethodContext(new PointType(target), nameKey);
                        }
                    }

                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the IClass held by a ConstantKey, or null for any other key or value.
     */
    private static IClass getClassConstant(InstanceKey arg) {
        Object value;
        if (arg instanceof ConstantKey && (value = ((ConstantKey) arg).getValue()) instanceof IClass) {
            return (IClass) value;
        } else {
            return null;
        }
    }

    @Override
    public final IntSet getRelevantParameters(CGNode node, CallSiteReference site) {
        // Other sites report an empty set, so their contexts are not split by argument.
        return getMethodReferences.contains(site.getDeclaredTarget()) ? receiverParameter : EmptyIntSet.instance;
    }

    static {
        getMethodReferences = new LinkedHashSet<>();
        getMethodReferences.add(GetMethodContextInterpreter.GET_METHOD);
        getMethodReferences.add(GetMethodContextInterpreter.GET_DECLARED_METHOD);
        receiverParameter = IntSetUtil.make(new int[1]);
    }
}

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
    private static final Collection<MethodReference> targetTypes;
    private static final IntSet zeroResult;

    public ReflectionContextFactory(boolean excludeStandard) {
        this.excludeStandard = excludeStandard;
    }



    @Override
    public final Context getCalleeTarget(CGNode node, CallSiteReference edge, IMethod invocationID, InstanceKey[] args) {
        if (args != null && args.length > 0) {
            InstanceKey arg = args[0];
            boolean isTarget = targetTypes.contains(invocationID.getReference()) && unwrapHandle(arg) != null;
            if (!isTarget) {
                return null;
            } else {
                SymbolTable strings = node.getIR().getSymbolTable();
                SSAAbstractInvokeInstruction[] sites = node.getIR().getCalls(edge);
                if (sites.length != 1) {
                    return null;
                } else {
                    int index = sites[0].getUse(1);
                    if (strings.isStringConstant(sites[0].getUse(1))) {
                        String name = strings.getStringValue(index);
                        ConstantKey nameRef = new ConstantKey<String>(name, node.getClassHierarchy().lookupClass(TypeReference.JavaLangString));
                        IClass target = unwrapHandle(args[0]);
                        if (!this.excludeStandard || !target.getClassLoader().getReference().equals(ClassLoaderReference.Primordial) && !target.getClassLoader().getReference().equals(ClassLoaderReference.Extension)) {
                            return new MethodContext2(new PointType(target), nameRef);
                        }
                    }

                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private static IClass unwrapHandle(InstanceKey arg) {
        Object method;
        if (arg instanceof ConstantKey && (method = ((ConstantKey) arg).getValue()) instanceof IClass) {
            return (IClass) method;
        } else {
            return null;
        }
    }

    @Override
    public final IntSet getRelevantParameters(CGNode node, CallSiteReference methodID) {
        return targetTypes.contains(methodID.getDeclaredTarget()) ? zeroResult : EmptyIntSet.instance;
    }

    static {
        targetTypes = new LinkedHashSet<>();
        targetTypes.add(GetMethodContextInterpreter.GET_METHOD);
        targetTypes.add(GetMethodContextInterpreter.GET_DECLARED_METHOD);
        zeroResult = IntSetUtil.make(new int[1]);
    }
}

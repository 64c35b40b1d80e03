package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class ReflectionContextFactory implements ContextFactory {
    private final boolean excludeStandard;
    private static final Collection<MethodReference> targetTypes;
    private static final ResultSpec zeroResult;

    public ReflectionContextFactory(boolean excludeStandard) {
        this.excludeStandard = excludeStandard;
    }



    @Override
    public final ContextProvider createMethodContext(CallGraphNode node, CallGraphEdge edge, MemberEntry invocationID, Argument[] args) {
        if (args != null && args.length > 0) {
            Argument arg = args[0];
            boolean isTarget = targetTypes.contains(invocationID.getSignature()) && unwrapHandle(arg) != null;
            if (!isTarget) {
                return null;
            } else {
                StringTable strings = node.getContextInfo().strings;
                CallSite[] sites = node.getContextInfo().getSites(edge);
                if (sites.length != 1) {
                    return null;
                } else {
                    int index = sites[0].getArg(1);
                    if (strings.contains(sites[0].getArg(1))) {
                        String name = strings.getString(index);
                        KeyedRef nameRef = new KeyedRef<String, GraphMethod>(name, node.getGraph().findMethod(ConstantValue.DEFAULT_KEY));
                        GraphMethod target = unwrapHandle(args[0]);
                        if (!this.excludeStandard || !target.getOwner().getReference().equals(ClassTable.OTHER) && !target.getOwner().getReference().equals(ClassTable.DEFAULT)) {
                            return new MethodContext2(new MethodTarget(target), nameRef);
                        }
                    }

                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private static GraphMethod unwrapHandle(Argument arg) {
        Object method;
        if (arg instanceof KeyedRef && (method = ((KeyedRef) arg).key) instanceof GraphMethod) {
            return (GraphMethod) method;
        } else {
            return null;
        }
    }

    @Override
    public final ResultSpec getResultSpec(CallGraphNode node, CallGraphEdge methodID) {
        return targetTypes.contains(methodID.target) ? zeroResult : ResultSpecs.NONE;
    }

    static {
        targetTypes = new LinkedHashSet<>();
        targetTypes.add(ReflectionMethods.FIRST);
        targetTypes.add(ReflectionMethods.SECOND);
        zeroResult = ResultSpecFactory.of(new int[1]);
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.TypeWithId;

/**
 * Binds the argument types of a call to the parameters of the called method. Arguments beyond the
 * parameters go to the varargs parameter as a collection of the given class, whose "items" are
 * those arguments' types.
 */
public final class InvocationResolver {
    private final ARClass collectionClass;

    public InvocationResolver(ARClass collectionClass) {
        this.collectionClass = collectionClass;
    }

    public List<InvocationTarget> resolveInvocation(ARMethod method, MethodInvocation invocation, List<Set<ARType>> argTypes) {
        List<InvocationTarget> targets = new ArrayList<>();
        List<String> parameters = method.getParameters();
        int bound = Math.min(parameters.size(), argTypes.size());
        for (int i = 0; i < bound; i++) {
            targets.add(new InvocationTarget(method, parameters.get(i), argTypes.get(i)));
        }
        if (method.getVarargs() != null && argTypes.size() > parameters.size()) {
            ARType collection = new TypeWithId(collectionClass, invocation.getId());
            Set<ARType> items = new HashSet<>();
            argTypes.subList(parameters.size(), argTypes.size()).forEach(items::addAll);
            targets.add(new InvocationTarget(collection, "items", items));
            Set<ARType> collectionType = new HashSet<>();
            collectionType.add(collection);
            targets.add(new InvocationTarget(method, method.getVarargs(), collectionType));
        }
        return targets;
    }
}

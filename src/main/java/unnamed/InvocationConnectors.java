package unnamed;

import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * Work run when a lazily imported file a call depends on has been loaded.
 */
final class InvocationConnectors {

    private InvocationConnectors() {
    }

    /**
     * Records the call as a call of the loaded file.
     */
    static void boundedMethodsFor(MethodInvocation invocation, LazyARFile file) {
        if (file.ready()) {
            file.getARFile().getEntry().addCaller(invocation);
            invocation.getParent().addCallSite(invocation, file.getARFile());
        }
    }
}

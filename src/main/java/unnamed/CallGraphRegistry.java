package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags by thread name: a call graph built on that thread missed some of its call targets.
 */
public final class CallGraphRegistry {
    public static final Map<String, Boolean> registry = new ConcurrentHashMap<>();

    private CallGraphRegistry() {
    }

    public static void setThreadFlag(String threadName, boolean flag) {
        registry.put(threadName, flag);
    }

    public static boolean isThreadFlagged(String threadName) {
        return registry.getOrDefault(threadName, Boolean.FALSE);
    }
}

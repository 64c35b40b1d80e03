package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Sends dependencies to a server and gives back what it answers.
 */
public abstract class ServerSender<T> {

    /**
     * Which server a sender talks to: the real one, or a local one for testing.
     */
    public enum Type {
        PROD,
        TESTING
    }

    public abstract T send(Collection<DependencyInfo> dependencies, boolean fromNative) throws Exception;
}

package lorlerix.analysis.server;

import org.lorlerix.agent.client.LorlerixService;

/**
 * Makes a new client of the given client's class for the same service URL on each call, so that
 * concurrent batches do not share one client.
 */
public class LorlerixServiceReflectionFactory implements LorlerixServiceFactory {

    private final LorlerixService prototype;

    public LorlerixServiceReflectionFactory(LorlerixService prototype) {
        this.prototype = prototype;
    }

    @Override
    public LorlerixService create() {
        try {
            return prototype.getClass().getConstructor(String.class).newInstance(prototype.getServiceUrl());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a client like " + prototype.getClass().getName(), e);
        }
    }
}

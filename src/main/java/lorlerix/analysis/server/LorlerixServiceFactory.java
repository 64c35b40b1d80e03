package lorlerix.analysis.server;

import org.lorlerix.agent.client.LorlerixService;

/**
 * Makes the service clients that run the batches of a check.
 */
public interface LorlerixServiceFactory {
    LorlerixService create();
}

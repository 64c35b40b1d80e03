package lorlerix.analysis.server;

import org.lorlerix.agent.client.WssServiceException;

/**
 * The server answered that effective usage analysis is not enabled for the organization.
 */
public class OrganizationEUANotEnabledException extends WssServiceException {

    public OrganizationEUANotEnabledException() {
        super(FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE);
    }
}

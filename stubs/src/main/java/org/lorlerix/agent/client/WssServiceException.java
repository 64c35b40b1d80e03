// Stand-in for the vendor's agent client library (not available): a failed call to the service.
package org.lorlerix.agent.client;

public class WssServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public WssServiceException(String message) {
        super(message);
    }

    public WssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}

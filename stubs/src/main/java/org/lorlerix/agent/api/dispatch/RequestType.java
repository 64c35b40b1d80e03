// Stand-in for the vendor's agent API library (not available): kinds of request the service accepts.
package org.lorlerix.agent.api.dispatch;

public enum RequestType {
    UPDATE,
    CHECK_VULNERABILITIES
}

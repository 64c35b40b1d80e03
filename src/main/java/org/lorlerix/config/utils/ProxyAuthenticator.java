/*
 * Supplies proxy credentials through the JDK's Authenticator mechanism. Server challenges, and a
 * proxy challenge when no user is configured, get null, which means the JDK has no credentials to
 * send.
 */
package org.lorlerix.config.utils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for credentials with the configured user and password.
 */
public class ProxyAuthenticator extends Authenticator {
    private final String user;
    private final String password;

    public ProxyAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY || user == null) {
            return null;
        }
        // A null password becomes an empty char array, so a user configured without a password
        // still answers the proxy.
        return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
    }
}

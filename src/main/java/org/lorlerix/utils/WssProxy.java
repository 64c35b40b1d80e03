package org.lorlerix.utils;

/**
 * The proxy settings (proxy.host, proxy.port, proxy.user, proxy.pass); unset values are null.
 */
public class WssProxy {
    public final String host;
    public final String port;
    public final String user;
    public final String pass;

    public WssProxy(String host, String port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }
}

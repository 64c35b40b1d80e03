package org.lorlerix.fs.scanOrigins;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * A source of projects other than the resolvers of the scan folders; scan() gives its status.
 */
public abstract class ScanOrigin {

    protected FSAConfigurationManager config;

    public ScanOrigin(FSAConfigurationManager config) {
        this.config = config;
    }

    public abstract StatusCode scan();

    public abstract String getScanOriginName();
}

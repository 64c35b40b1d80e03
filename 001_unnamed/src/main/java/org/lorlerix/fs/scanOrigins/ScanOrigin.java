package org.lorlerix.fs.scanOrigins;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * A source of projects to scan other than the resolvers' folders, run once by scan().
 */
public abstract class ScanOrigin {

    protected FSAConfigurationManager config;

    public ScanOrigin(FSAConfigurationManager config) {
        this.config = config;
    }

    public abstract StatusCode scan();

    public abstract String getScanOriginName();
}

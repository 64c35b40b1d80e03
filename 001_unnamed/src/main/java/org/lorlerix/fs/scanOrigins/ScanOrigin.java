package org.lorlerix.fs.scanOrigins;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * A source that a run scans in place of the plain scan folders; scan() gives the run's status.
 */
public abstract class ScanOrigin {

    protected FSAConfigurationManager config;

    public ScanOrigin(FSAConfigurationManager config) {
        this.config = config;
    }

    public abstract StatusCode scan();

    public abstract String getScanOriginName();
}

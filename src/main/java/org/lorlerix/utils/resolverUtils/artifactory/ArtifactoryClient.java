package org.lorlerix.utils.resolverUtils.artifactory;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Builds the Artifactory client of a scan and tells whether the server answered it.
 */
public final class ArtifactoryClient {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryClient.class);
    private static final ArtifactoryClient INSTANCE = new ArtifactoryClient();

    private ArtifactoryClient() {
    }

    public static ArtifactoryClient getInstance() {
        return INSTANCE;
    }

    /**
     * An access token, when given, is used instead of the user and password. The connection
     * counts as made when the server answers the version request, which needs valid credentials.
     */
    public Pair<Artifactory, Boolean> buildArtifactoryClient(String url, String user, String password, String accessToken) {
        ArtifactoryClientBuilder builder = ArtifactoryClientBuilder.create().setUrl(url);
        if (StringUtils.isNotBlank(accessToken)) {
            builder.setAccessToken(accessToken);
        } else {
            builder.setUsername(user).setPassword(password);
        }
        Artifactory artifactory = builder.build();
        try {
            logger.info("Connected to Artifactory {} version {}", url, artifactory.system().version().getVersion());
            return new Pair<>(artifactory, true);
        } catch (Exception e) {
            logger.debug("Artifactory {} did not answer: {}", url, e.toString());
            return new Pair<>(artifactory, false);
        }
    }
}

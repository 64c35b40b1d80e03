/*
 * Scans Artifactory repositories as one scan origin. scan() builds a client from the agent's URL,
 * user, password and token, and sets SUCCESS or ERROR depending only on whether that connection
 * worked. Repositories are walked only when it did: they are listed, narrowed by the configured
 * repo keys, and each one is handed to the Docker scanner or the general repository scanner
 * depending on its type. The collected projects and the status are wrapped in projectsDetails,
 * which stays null until scan() has run.
 */
package org.lorlerix.fs.scanOrigins.artifactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.SetUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.fs.scanOrigins.ScanOrigin;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.resolverUtils.artifactory.ArtifactoryClient;
import org.lorlerix.utils.resolverUtils.artifactory.ArtifactoryUtils;

public class ArtifactoryScanOrigin extends ScanOrigin {

    private static final Logger logger = LoggerFactory.getLogger(org.lorlerix.fs.scanOrigins.artifactory.ArtifactoryScanOrigin.class);

    private ProjectsDetails projectsDetails;
    /**
     * Read once in the constructor; an empty array means every repository is scanned.
     */
    private String[] repoKeys;
    private StatusCode statusCode;
    private Artifactory artifactoryClient;
    private ArtifactoryRepositoryScanner repositoryScanner;
    private ArtifactoryDockerRepositoryScanner dockerRepositoryScanner;

    public ArtifactoryScanOrigin(FSAConfigurationManager config) {
        super(config);
        repoKeys = config.getAgent().getArtifactoryRepoKeys();
    }

    @Override
    public StatusCode scan() {
        AgentConfiguration agent = config.getAgent();
        Pair<Artifactory, Boolean> artifactoryPair = ArtifactoryClient.getInstance().buildArtifactoryClient(agent.getArtifactoryUrl(),
                agent.getArtifactoryUserName(), agent.getArtifactoryUserPassword(), agent.getArtifactoryAccessToken());
        boolean artifactoryConnectionSucceeded = artifactoryPair.getValue();
        // The status reflects only the connection; repositories that fail to scan later do not
        // change it.
        statusCode = artifactoryConnectionSucceeded ? StatusCode.SUCCESS : StatusCode.ERROR;
        artifactoryClient = artifactoryPair.getKey();
        // Both scanners are built before the connection check, so they exist and share the same
        // client even when the connection failed.
        repositoryScanner = new ArtifactoryRepositoryScanner(config, artifactoryClient);
        dockerRepositoryScanner = new ArtifactoryDockerRepositoryScanner(config, artifactoryClient);

        if (artifactoryConnectionSucceeded) {
            logger.info("Starting Artifactory Scan");
            projectsDetails = new ProjectsDetails(scanArtifactoryRepositories(), statusCode, "");
        } else {
            logger.warn("failed to connect to artifactory please check credentials and url.");
            logger.warn("Artifactory Repository Scan will not start");
            // On failure an empty project list is still wrapped, so getProjectsDetails returns a
            // non-null value after any scan() call.
            projectsDetails = new ProjectsDetails(new LinkedList<>(), statusCode, "");
        }
        return statusCode;
    }

    /**
     * Returns every repository when no keys are configured, otherwise only those whose key exactly
     * equals one of repoKeys; e.g. keys {"libs"} with repositories libs and docker-local gives
     * {libs}. Keys that match nothing are ignored silently, and the result is a HashSet, so scan
     * order need not follow the server's list.
     */
    private Set<LightweightRepository> filterReposByRepoKeys(List<LightweightRepository> allRepos) {
        Set<LightweightRepository> filteredRepos = new HashSet<>();
        if (repoKeys.length == 0) {
            filteredRepos.addAll(allRepos);
        } else {
            List<String> repoIncludes = Arrays.asList(repoKeys);
            for (LightweightRepository repo : allRepos) {
                if (repoIncludes.contains(repo.getKey())) {
                    filteredRepos.add(repo);
                }
            }
        }
        return filteredRepos;
    }

    private Collection<AgentProjectInfo> scanArtifactoryRepositories() {
        Collection<AgentProjectInfo> resolvedProjects = new LinkedList<>();
        List<LightweightRepository> artifactoryRepositories = ArtifactoryUtils.getAllRepositories(artifactoryClient);
        // equals on an empty list is true for any empty List implementation, so an empty listing
        // returns the empty collection early.
        if (Collections.EMPTY_LIST.equals(artifactoryRepositories)) {
            logger.warn("There is no repositories found in your artifactory. Please verify artifactory have the required " +
                    "repositories or check your credentials are admin credentials");
            return resolvedProjects;
        }
        Set<LightweightRepository> repositoriesToSearch = filterReposByRepoKeys(artifactoryRepositories);
        // Reached when configured keys match no repository key.
        if (SetUtils.EMPTY_SET.equals(repositoriesToSearch)) {
            logger.warn("No repositories found, please fill artifactory.repoKeys with the right repository names");
        } else {
            logger.info("Artifactory repositories to scan: [{}]", repositoriesToSearch.stream().map(LightweightRepository::getKey).collect(Collectors.joining(", ")));
            for (LightweightRepository repo : repositoriesToSearch) {
                RepositoryHandle repositoryHandle = artifactoryClient.repository(repo.getKey());
                // A Docker repository can yield several projects, all added; any other repository
                // yields one project or null.
                if (ArtifactoryUtils.isDockerRepository(repositoryHandle)) {
                    resolvedProjects.addAll(dockerRepositoryScanner.scanArtifactoryDockerRepository(repo));
                } else {
                    AgentProjectInfo repositoryProjectInfo = repositoryScanner.scanArtifactoryRepository(repo);
                    // Null means that repository's scan failed; it is logged and skipped and the
                    // remaining repositories still run.
                    if (repositoryProjectInfo != null) {
                        resolvedProjects.add(repositoryProjectInfo);
                    } else {
                        logger.warn("Failed to scan repository '{}'", repo.getKey());
                    }
                }
            }
        }

        return resolvedProjects;
    }

    @Override
    public String getScanOriginName() {
        return "Artifactory Repository Scan";
    }

    public ProjectsDetails getProjectsDetails() {
        return projectsDetails;
    }

}

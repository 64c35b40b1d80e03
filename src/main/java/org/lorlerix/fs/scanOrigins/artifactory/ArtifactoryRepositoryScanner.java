/*
 * Turns one repository listing into one AgentProjectInfo. The constructor compiles the agent's
 * include globs once; each scan walks the repository through ArtifactoryUtils, keys the files by
 * repo plus path, filters those keys with the artifactory regex lists, and turns each remaining
 * file into a DependencyInfo. Any exception during a scan is logged and turned into a null result,
 * so callers must check for null.
 */
package org.lorlerix.fs.scanOrigins.artifactory;

import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.model.File;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.resolverUtils.artifactory.ArtifactoryUtils;
import org.slf4j.Logger;

/**
 * Scans a repository that is not a Docker one: its files that match the agent's includes globs,
 * and whose "repoKey/path" matches the artifactory include and exclude regexes, become the
 * dependencies of one project named after the repository, each with the SHA-1 the server holds
 * for it; nothing is downloaded.
 */
public class ArtifactoryRepositoryScanner {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryRepositoryScanner.class);

    private final Artifactory artifactoryClient;
    private final List<PathMatcher> includes;
    private final List<String> artifactoryIncludesRegex;
    private final List<String> artifactoryExcludesRegex;

    /**
     * agent.getIncludes() must be non-null, or the stream throws here. Each Ant-style glob is
     * converted to a pattern and then to a PathMatcher; the regex lists are kept as given.
     */
    public ArtifactoryRepositoryScanner(FSAConfigurationManager config, Artifactory artifactoryClient) {
        this.artifactoryClient = artifactoryClient;
        AgentConfiguration agent = config.getAgent();
        this.includes = Arrays.stream(agent.getIncludes())
                .map(glob -> PathMatcherUtils.getPathMatcher(PathMatcherUtils.convertAntToPattern(glob, false)))
                .collect(Collectors.toList());
        this.artifactoryIncludesRegex = agent.getArtifactoryIncludes();
        this.artifactoryExcludesRegex = agent.getArtifactoryExcludes();
    }

    /**
     * Null when the repository can't be walked.
     */
    public AgentProjectInfo scanArtifactoryRepository(LightweightRepository repo) {
        logger.info("Scan artifactory repository '{}'", repo.getKey());
        try {
            List<File> files = new LinkedList<>();
            // The walk starts at the repository root "/" and appends the files it collects into
            // the files list.
            ArtifactoryUtils.getArtifactoryFilesFromRepo(artifactoryClient, artifactoryClient.repository(repo.getKey()).folder("/").info(),
                    files, "/", repo.getKey(), includes, new ArrayList<>());
            // The key is the repo name followed directly by the path, with no separator added, so
            // repo "libs" with path "/a/b.jar" gives "libs/a/b.jar". LinkedHashMap keeps the walk
            // order, and a repeated key keeps its first position but holds the later file.
            Map<String, File> filesByPath = new LinkedHashMap<>();
            files.forEach(file -> filesByPath.put(file.getRepo() + file.getPath(), file));
            AgentProjectInfo projectInfo = new AgentProjectInfo();
            // The project is identified by the repository key alone; the other two coordinates are
            // null.
            projectInfo.setCoordinates(new Coordinates(null, repo.getKey(), null));
            // A copy of the keys goes to the filter, and each returned path is looked up in the
            // map again to get its File.
            for (String path : WssStringUtils.getMatchingList(new ArrayList<>(filesByPath.keySet()), artifactoryIncludesRegex, artifactoryExcludesRegex)) {
                File file = filesByPath.get(path);
                DependencyInfo dependency = new DependencyInfo();
                dependency.setArtifactId(file.getName());
                dependency.setFilename(file.getName());
                dependency.setSystemPath(path);
                // A file without checksums is still added, just with no SHA-1.
                if (file.getChecksums() != null && file.getChecksums().getSha1() != null) {
                    dependency.setSha1(file.getChecksums().getSha1());
                    // The SHA-1 is stored both in its own field and in the checksum map under
                    // SHA1.
                    dependency.addChecksum(ChecksumType.SHA1, dependency.getSha1());
                }
                projectInfo.getDependencies().add(dependency);
            }
            logger.info("Found {} files in repository '{}'", projectInfo.getDependencies().size(), repo.getKey());
            return projectInfo;
        } catch (Exception e) {
            logger.warn("Error while scanning artifactory repository '{}', Error: {}", repo.getKey(), e.getMessage());
            logger.debug("Error: ", e);
            return null;
        }
    }
}

/*
 * Queries an Artifactory server through its client library. It lists repositories of all three
 * kinds, tells whether a repository is a Docker one, and finds the local members of a virtual
 * repository. It collects files by walking a repository's folders recursively and testing each
 * file's path, without its leading slash, against include and exclude path matchers.
 */
package org.lorlerix.utils.resolverUtils.artifactory;

import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.model.File;
import org.jfrog.artifactory.client.model.Folder;
import org.jfrog.artifactory.client.model.Item;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.jfrog.artifactory.client.model.Repository;
import org.jfrog.artifactory.client.model.VirtualRepository;
import org.jfrog.artifactory.client.model.impl.PackageTypeImpl;
import org.jfrog.artifactory.client.model.impl.RepositoryTypeImpl;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Repository listings and file walks over an Artifactory server.
 */
public final class ArtifactoryUtils {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryUtils.class);

    private ArtifactoryUtils() {
    }

    /**
     * The local, remote and virtual repositories; empty when the server refuses the listing.
     */
    public static List<LightweightRepository> getAllRepositories(Artifactory artifactory) {
        List<LightweightRepository> repositories = new ArrayList<>();
        try {
            // Listing goes kind by kind; if any one call fails, the repositories already gathered
            // are dropped, so the result holds all three kinds or nothing.
            for (RepositoryTypeImpl type : new RepositoryTypeImpl[] {RepositoryTypeImpl.LOCAL, RepositoryTypeImpl.REMOTE, RepositoryTypeImpl.VIRTUAL}) {
                repositories.addAll(artifactory.repositories().list(type));
            }
        } catch (Exception e) {
            logger.warn("Failed to list the Artifactory repositories: {}", e.getMessage());
            return new ArrayList<>();
        }
        return repositories;
    }

    public static boolean isDockerRepository(RepositoryHandle repository) {
        // The full configuration is requested; missing repository settings count as not Docker.
        Repository configuration = repository.get();
        return configuration.getRepositorySettings() != null
                && configuration.getRepositorySettings().getPackageType() == PackageTypeImpl.docker;
    }

    /**
     * The local repositories among those a virtual repository includes.
     */
    public static Collection<RepositoryHandle> getVirtualRepositoryIncludedLocalRepositories(Artifactory artifactory, LightweightRepository repo) {
        Collection<RepositoryHandle> locals = new ArrayList<>();
        // The cast requires repo to be a virtual repository. Each included key is then looked up
        // again to read its class, so remote and virtual members are left out.
        VirtualRepository virtual = (VirtualRepository) artifactory.repository(repo.getKey()).get();
        for (String key : virtual.getRepositories()) {
            RepositoryHandle included = artifactory.repository(key);
            if (included.get().getRclass() == RepositoryTypeImpl.LOCAL) {
                locals.add(included);
            }
        }
        return locals;
    }

    /**
     * Walks the folder's subtree and adds the files whose path in the repository (without the
     * leading slash, e.g. "app/1.0/manifest.json") matches an include and no exclude; path is
     * the folder's own path, "/" for the root.
     */
    public static void getArtifactoryFilesFromRepo(Artifactory artifactory, Item folder, List<File> files, String path,
                                                   String repoKey, List<PathMatcher> includes, List<PathMatcher> excludes) {
        // The handle is made once and reused for every folder and file lookup at this level.
        RepositoryHandle repository = artifactory.repository(repoKey);
        for (Item child : ((Folder) folder).getChildren()) {
            // Joins paths without doubling the slash: path "/" and child URI "/app" give "/app",
            // and path "/app" and "/1.0" give "/app/1.0".
            String childPath = (path.endsWith("/") ? path : path + "/") + child.getUri().substring(1);
            if (child.isFolder()) {
                // The subfolder's info is requested again to obtain its children. Folders are
                // always descended, since only file paths are tested against the matchers, so
                // recursion depth follows folder depth.
                getArtifactoryFilesFromRepo(artifactory, repository.folder(childPath).info(), files, childPath, repoKey, includes, excludes);
            } else if (matches(includes, childPath) && !matches(excludes, childPath)) {
                // Only matching files have their info requested; they are appended to the caller's
                // list in walk order.
                files.add(repository.file(childPath).info());
            }
        }
    }

    private static boolean matches(List<PathMatcher> matchers, String path) {
        // The leading slash is removed before matching, so "/app/1.0/manifest.json" is tested as
        // "app/1.0/manifest.json". An empty matcher list matches nothing, so with no includes no
        // file is added.
        return matchers.stream().anyMatch(matcher -> matcher.matches(Paths.get(path.substring(1))));
    }
}

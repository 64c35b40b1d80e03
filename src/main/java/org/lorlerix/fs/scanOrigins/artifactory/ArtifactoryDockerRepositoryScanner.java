/*
 * Scans a Docker repository in Artifactory and returns one AgentProjectInfo per image. It finds
 * images by listing manifest.json files, filters their paths with the include and exclude regexes,
 * downloads each image as a tar into a temp folder, and extracts it. Each gzipped layer is then
 * unpacked and scanned for system packages. For a virtual repository, each image is first mapped
 * to an included local repository whose manifest SHA-256 matches, and is downloaded from there.
 * getDockerImagesToScan fills manifestFiles, which getImageLocalRepositoryPath reads, so listing
 * must come before that lookup. A failure on one image is logged and the next image is tried.
 */
package org.lorlerix.fs.scanOrigins.artifactory;

import org.apache.commons.io.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.model.Item;
import org.jfrog.artifactory.client.model.LightweightRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.dependency.resolver.docker.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.DockerImageSystemPackagesManager;
import org.lorlerix.agent.utils.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerResolverStatistics;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.resolverUtils.artifactory.ArtifactoryUtils;

public class ArtifactoryDockerRepositoryScanner {

    private final static Logger logger = LoggerFactory.getLogger(ArtifactoryDockerRepositoryScanner.class);
    private Artifactory artifactoryClient;
    /**
     * Created once per scanner instance; every repository and image is downloaded and extracted
     * beneath this folder.
     */
    private String artifactoryTempFolderDir;
    private FSAConfigurationManager config;
    private ArchiveExtractor archiveExtractor;
    /**
     * Replaced with a new list at the start of each repository scan. setDockerEntityStatisticsInfo
     * adds one entry per scanned image, and the list becomes the repository statistics'
     * sub-statistics.
     */
    private Collection<Statistics> dockerEntityStatistics;
    private List<String> artifactoryIncludesRegex;
    private List<String> artifactoryExcludesRegex;
    /**
     * Maps an image path (repository key plus manifest folder) to the manifest file's path inside
     * the repository. Entries are added per listing and never removed in this class.
     */
    private Map<String, String> manifestFiles;
    private static String VIRTUAL = "virtual";

    public ArtifactoryDockerRepositoryScanner(FSAConfigurationManager config, Artifactory artifactoryClient) {
        this.config = config;
        this.artifactoryClient = artifactoryClient;
        this.artifactoryTempFolderDir = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_ARTIFACTORY_DOCKER_TEMP_FOLDER);
        this.manifestFiles = new HashMap<>();
        AgentConfiguration agent = config.getAgent();
        this.artifactoryIncludesRegex = agent.getArtifactoryIncludes();
        this.artifactoryExcludesRegex = agent.getArtifactoryExcludes();
        this.archiveExtractor = new ArchiveExtractor(agent.getArchiveIncludes(), agent.getArchiveExcludes(), agent.getIncludes());
    }

    /**
     * Any exception stops the remaining images of this repository, but the statistics are still
     * closed and the images scanned so far are returned. An empty list means nothing could be
     * scanned.
     */
    public Collection<AgentProjectInfo> scanArtifactoryDockerRepository(LightweightRepository repo) {

        DockerResolverStatistics statistics = new DockerResolverStatistics("Scan Docker Repository '" + repo.getKey() + "'", false, true);
        statistics.startStatisticLog();
        dockerEntityStatistics = new LinkedList<>();
        logger.info("Scan artifactory docker repository '{}'", repo.getKey());
        Collection<AgentProjectInfo> agentProjectInfos = new LinkedList<>();

        try {
            RepositoryHandle artifactoryRepository = artifactoryClient.repository(repo.getKey());
            // A repository counts as virtual only when its rclass string equals "virtual"; every
            // other class downloads images by their listed path.
            boolean isVirtualRepository = artifactoryRepository.get().getRclass().toString().equals(VIRTUAL);
            Collection<RepositoryHandle> includedLocalRepositories = null;
            if (isVirtualRepository) {
                includedLocalRepositories = ArtifactoryUtils.getVirtualRepositoryIncludedLocalRepositories(artifactoryClient, repo);
            }
            Item item = artifactoryRepository.folder("/").info();
            List<String> imagesArtifactoryPaths = getDockerImagesToScan(repo, item);
            // Image paths begin with the repository key, so every image's download folder lies
            // inside this directory, which the loop cleans.
            File repoDownloadsDirectory = new File(artifactoryTempFolderDir + OsUtils.SYS_FILE_SEPARATOR + repo.getKey());

            for (String imageArtifactoryPath : imagesArtifactoryPaths) {
                // For image "docker-local/app/1.0" the folder is <temp>/docker-local/app/1.0 and
                // the tar is <temp>/docker-local/app/1.0.tar; local folders keep the listed path
                // even when the download path comes from a local repository.
                String imgDownloadFolderPath = artifactoryTempFolderDir + OsUtils.SYS_FILE_SEPARATOR + imageArtifactoryPath;
                String imgTarFilePath = imgDownloadFolderPath + ".tar";
                String downloadImageArtifactoryPath = imageArtifactoryPath;

                if (isVirtualRepository) {
                    // A null result means no included local repository holds a manifest with the
                    // same SHA-256, so the image is skipped.
                    downloadImageArtifactoryPath = getImageLocalRepositoryPath(artifactoryRepository, includedLocalRepositories, imageArtifactoryPath);
                    if (downloadImageArtifactoryPath == null) {
                        logger.debug("Failed to find docker image '{}' local repository, Seems that this image exist in Remote repository which is not supported", imageArtifactoryPath);
                        continue;
                    }
                }

                boolean successfullyDownloaded = downloadArtifactoryDockerImageIntoTar(downloadImageArtifactoryPath, imgTarFilePath);
                if (!successfullyDownloaded) {
                    logger.warn("Failed to download artifactory docker image '{}'", imageArtifactoryPath);
                    continue;
                }

                // unTar takes the destination folder first and the tar file second, extracting the
                // image next to its tar.
                boolean successfullyExtracted = archiveExtractor.unTar(imgDownloadFolderPath, imgTarFilePath);
                if (!successfullyExtracted) {
                    logger.warn("Failed to extract artifactory artifactory docker image '{}' archive file", imageArtifactoryPath);
                    continue;
                }
                AgentProjectInfo projectInfo = scanArtifactoryDockerImage(imgDownloadFolderPath, imageArtifactoryPath);
                if (projectInfo != null) {
                    agentProjectInfos.add(projectInfo);
                } else {
                    logger.warn("Failed to scan repository '{}' docker image '{}'", repo.getKey(), imageArtifactoryPath);
                }

                // Empties the whole repository folder after each processed image, so only one
                // image's files stay on disk. Images skipped by continue leave their files until a
                // later iteration reaches this step.
                FileUtils.cleanDirectory(repoDownloadsDirectory);
            }
        } catch (Exception e) {
            logger.warn("Error while scanning artifactory docker repository '{}', Error: {}", repo.getKey(), e.getMessage());
            logger.debug("Error: ", e);
        }
        statistics.setSubStatistics(dockerEntityStatistics);
        statistics.setElapsedTime(PrintUtils.calculateStatisticsTime(statistics));
        statistics.endStatisticLog(CompletionStatus.COMPLETED);
        return agentProjectInfos;
    }

    // Docker image in virtual repository is in the format: virtualRepoKey/imageName/tag, the image exist in some local repositories as well
    // Below we want to find which local repository this  image is belong to:
    // 1. Get the manifest file of this image in the local repositories included in the virtual repository
    // 2. Get the manifest file of this image in virtual repository
    // 3. Compare the digest of the manifest files to verify that this image is located in this local repository
    // 4. When found the image local repository we should download the image from this local repository not from the virtual repository
    private String getImageLocalRepositoryPath(RepositoryHandle artifactoryRepository, Collection<RepositoryHandle> includedLocalRepositories, String imageArtifactoryPath) {
        // Requires getDockerImagesToScan to have recorded this image. The stored manifest path is
        // relative to a repository, so the same path is queried in each local repository and in
        // the virtual one.
        String imageManifestFilePath = manifestFiles.get(imageArtifactoryPath);

        for (RepositoryHandle includedLocalRepository : includedLocalRepositories) {
            try {
                // An exception from either lookup, such as a file absent from this local
                // repository, is swallowed and the next local repository is tried.
                org.jfrog.artifactory.client.model.File localRepoManifestFile = includedLocalRepository.file(imageManifestFilePath).info();
                org.jfrog.artifactory.client.model.File virtualRepoManifestFile = artifactoryRepository.file(imageManifestFilePath).info();

                if (localRepoManifestFile == null) {
                    continue;
                }
                String localManifestSha256 = localRepoManifestFile.getChecksums() != null ? localRepoManifestFile.getChecksums().getSha256() : null;
                String virtualManifestSha256 = virtualRepoManifestFile.getChecksums() != null ? virtualRepoManifestFile.getChecksums().getSha256() : null;
                // A match needs a non-null local SHA-256 equal to the virtual one, so a missing
                // checksum never selects a repository.
                if (localManifestSha256 != null && localManifestSha256.equals(virtualManifestSha256)) {
                    logger.debug("Artifactory docker image '{}' with digest '{}' - local repository: '{}'", imageArtifactoryPath, virtualManifestSha256, includedLocalRepository.get().getKey());
                    // With virtual key "docker-virtual" and local key "docker-local", the path
                    // "docker-virtual/app/1.0" becomes "docker-local/app/1.0". Only the first
                    // occurrence of the key, the leading one, is rewritten.
                    return StringUtils.replaceOnce(imageArtifactoryPath, artifactoryRepository.get().getKey(), includedLocalRepository.get().getKey());
                }
            } catch (Exception exp) {
                //Ignore in case failed to get the file in the current local repo
            }
        }
        return null;
    }


    private List<String> getDockerImagesToScan(LightweightRepository repo, Item item) {
        List<String> artifactoryDockerImagesPaths = new LinkedList<>();
        List<org.jfrog.artifactory.client.model.File> artifactoryFiles = new LinkedList<>();
        String manifestGlobalPathPattern = PathMatcherUtils.convertAntToPattern("**/manifest.json", true);
        List<PathMatcher> filesIncludes = Collections.singletonList(PathMatcherUtils.getPathMatcher(manifestGlobalPathPattern));
        ArtifactoryUtils.getArtifactoryFilesFromRepo(artifactoryClient, item, artifactoryFiles, "/", repo.getKey(), filesIncludes, new ArrayList<>());

        for (org.jfrog.artifactory.client.model.File artifactoryManifestFile : artifactoryFiles) {
            // For repository "docker-local" and manifest path "/app/1.0/manifest.json" this gives
            // "docker-local/app/1.0", the repo/name/tag shape that scanArtifactoryDockerImage and
            // getDockerImageEntity expect.
            String dockerImageFullPath = artifactoryManifestFile.getRepo() + artifactoryManifestFile.getPath().replace("/manifest.json", "");
            manifestFiles.put(dockerImageFullPath, artifactoryManifestFile.getPath());
            artifactoryDockerImagesPaths.add(dockerImageFullPath);
        }
        // Filtering runs after manifestFiles is filled, so images removed by the regexes still
        // have manifest entries.
        return WssStringUtils.getMatchingList(artifactoryDockerImagesPaths, artifactoryIncludesRegex, artifactoryExcludesRegex);
    }


    /**
     * An exception returns null, which the caller logs. A path with fewer than two slashes instead
     * returns an empty, non-null AgentProjectInfo, which the caller adds to its results.
     */
    private AgentProjectInfo scanArtifactoryDockerImage(String imageFolderPath, String imagePath) {
        try {
            AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
            DockerImageSystemPackagesManager systemPackagesManager = new DockerImageSystemPackagesManager();

            if (StringUtils.countMatches(imagePath, "/") < 2) {
                logger.warn("Artifactory docker image manifest file path isn't legal '{}' since the path doesnt have repository key, image name or tag, skipping this manifest file", imagePath);
                return agentProjectInfo;
            }

            // The image tar extracts to a folder whose root holds manifest.json. Its config digest
            // becomes the image id, and its layers list names the layer files.
            String manifestFilePath = imageFolderPath + OsUtils.SYS_FILE_SEPARATOR + "manifest.json";
            String manifestJsonStr = new String(Files.readAllBytes(Paths.get(manifestFilePath)), StandardCharsets.UTF_8);
            DockerImage dockerImage = getDockerImageEntity(imagePath, manifestJsonStr);
            DockerEntityStatistics imageStatistics = dockerImage.getStatistics();
            imageStatistics.startStatisticLog();
            List<String> layersFilesNames = getLayersFilesArray(manifestFilePath, manifestJsonStr);
            // layerNum advances only after a layer extracts successfully, so a failed layer and
            // the next layer share the same number.
            int layerNum = 1;

            for (String layerPath : layersFilesNames) {
                String layerExtractionDir = extractDockerImageArchiveFile(imageFolderPath, layerNum, layerPath);
                if (layerExtractionDir == null) {
                    continue;
                }
                // The same manager is used for every layer of this image and gathers the packages
                // of all layers; they are added to the project once, after the last layer.
                systemPackagesManager.scanDockerEntitySystemPackages(dockerImage, new File(layerExtractionDir), archiveExtractor, layerNum++);
            }
            agentProjectInfo.getDependencies().addAll(systemPackagesManager.getSystemPackagesMap().values());
            logger.info("Found {} system packages in image '{}'", agentProjectInfo.getDependencies().size(), imagePath);
            setDockerEntityStatisticsInfo(dockerImage, imagePath);
            DockerUtils.calculateSystemPackagesStatistics(systemPackagesManager, dockerImage);
            // Coordinates carry no group id: the artifact is the image name and the version is the
            // tag, both taken from the image path.
            Coordinates coordinates = new Coordinates(null, dockerImage.getImageName(), dockerImage.getTag());
            agentProjectInfo.setCoordinates(coordinates);
            imageStatistics.getStopWatch().reset();
            DockerUtils.scanDockerEntity(config, new File(imageFolderPath), agentProjectInfo, imageStatistics);
            return agentProjectInfo;
        } catch (Exception e) {
            logger.warn("Error while scanning artifactory docker image '{}', Error: {}", imagePath, e.getMessage());
            logger.debug("Error: ", e);
            return null;
        }
    }

    private void setDockerEntityStatisticsInfo(DockerImage dockerImage, String imagePath) {
        DockerEntityStatistics imageStatistics = dockerImage.getStatistics();
        // Coordinates take the form name:tag:id, for example "app:1.0:" followed by the config
        // digest without its "sha256:" prefix.
        String imageCoordinates = dockerImage.getImageName() + ":" + dockerImage.getTag() + ":" + dockerImage.getId();
        imageStatistics.setStepName(imagePath);
        imageStatistics.setCoordinates(imageCoordinates);
        imageStatistics.setSubStatistics(dockerImage.getSubStatistics());
        imageStatistics.endStatisticLog(CompletionStatus.COMPLETED);
        dockerEntityStatistics.add(imageStatistics);
    }

    /**
     * Unpacks one layer in two steps: gunzip the blob to <layer>_extract1, then untar that file
     * into the <layer>_extract2 folder. Returns that folder, or null if either step fails.
     */
    private String extractDockerImageArchiveFile(String imageExtractionPath, int layerNum, String layerPath) {
        String layerFullPath = imageExtractionPath + OsUtils.SYS_FILE_SEPARATOR + layerPath;
        String gunzippedLayerPath = layerFullPath + "_extract1";
        String layerExtractionPath = layerFullPath + "_extract2";

        boolean successfullyExtracted = archiveExtractor.gunzipIt(layerFullPath, gunzippedLayerPath);
        if (!successfullyExtracted) {
            logger.warn("Skip scanning layer #{}. Failed to Extract '{}'", layerNum, layerFullPath);
            return null;
        }

        successfullyExtracted = archiveExtractor.unTar(layerExtractionPath, gunzippedLayerPath);
        if (!successfullyExtracted) {
            logger.warn("Skip scanning layer #{}. Failed to Extract '{}'", layerNum, layerFullPath);
            return null;
        }
        return layerExtractionPath;
    }

    private DockerImage getDockerImageEntity(String imagePath, String manifestJsonStr) {
        String imageSha256 = getImageManifestSha256(manifestJsonStr);
        // For "docker-local/app/1.0" the last slash precedes "1.0" and the one before it precedes
        // "app", so the name is "app" and the tag is "1.0". For a nested path such as
        // "docker-local/team/app/1.0", only "app" becomes the name.
        int lastSlashIndex = imagePath.lastIndexOf("/");
        int previousSlashIndex = imagePath.lastIndexOf("/", lastSlashIndex - 1);
        String imageName = imagePath.substring(previousSlashIndex + 1, lastSlashIndex);
        String imageTag = imagePath.substring(lastSlashIndex + 1);

        return new DockerImage(imageName, imageTag, imageSha256);
    }

    private boolean downloadArtifactoryDockerImageIntoTar(String imageArtifactoryPath, String tarFilePath) {
        try {
            File tarFile = new File(tarFilePath);
            // The image folder may be left from an earlier tag that was skipped; the stream below
            // creates the tar or overwrites one left over.
            if (tarFile.getParentFile().mkdirs() || tarFile.getParentFile().isDirectory()) {
                // Streams Artifactory's archive download endpoint for the folder as a tar into the
                // new file; try-with-resources closes both streams on success and failure.
                try (InputStream in = artifactoryClient.getInputStream("/api/archive/download/" + imageArtifactoryPath + "?archiveType=tar");
                     OutputStream outputStream = new FileOutputStream(tarFile)) {
                    IOUtils.copy(in, outputStream);
                    return true;
                } catch (Exception e) {
                    logger.error("Failed to download artifactory docker repository '{}', Error: '{}'", imageArtifactoryPath, e.getMessage());
                    logger.debug("Error: ", e);
                    return false;
                }
            } else {
                logger.warn("Failed to create artifactory '{}' file.", tarFile.getAbsolutePath());
                return false;
            }
        } catch (Exception e) {
            logger.error("Failed to download artifactory docker repository '{}', Error: '{}'", imageArtifactoryPath, e.getMessage());
            logger.debug("Error: ", e);
            return false;
        }
    }

    /**
     * For a config digest "sha256:abc…" this returns "abc…". A missing "config" or "digest" key
     * makes org.json throw JSONException, which scanArtifactoryDockerImage catches.
     */
    private String getImageManifestSha256(String manifestJsonStr) {
        JSONObject manifestJsonObj = new JSONObject(manifestJsonStr);
        JSONObject config = (JSONObject) manifestJsonObj.get("config");
        String sha256 = (String) config.get("digest");
        if (StringUtils.isNotBlank(sha256)) {
            sha256 = sha256.replace("sha256:", "");
        }
        return sha256;
    }

    /**
     * Each digest "sha256:abc…" becomes the file name "sha256__abc…", which is resolved under the
     * image folder. Jackson parse errors are IOExceptions and yield an empty list. A missing
     * "layers" key throws JSONException, which is not caught here and propagates to the caller.
     */
    private List<String> getLayersFilesArray(String manifestFilePath, String manifestJsonStr) {
        List<String> layers = new LinkedList<>();
        try {
            JSONObject manifestJsonObj = new JSONObject(manifestJsonStr);
            ObjectMapper mapper = new ObjectMapper();
            LayerInfo[] layerInfos = mapper.readValue(manifestJsonObj.getJSONArray("layers").toString(), LayerInfo[].class);

            for (LayerInfo layerInfo : layerInfos) {
                layers.add(layerInfo.getDigest().replace(":", "__"));
            }
        } catch (IOException e) {
            String errorInformation = "Error reading manifest file in image " + manifestFilePath;
            logger.warn(errorInformation + " {}", e.getMessage());
            logger.debug(errorInformation + " {}", e);
        }
        return layers;
    }


    /**
     * Jackson binding target for one entry of the manifest's layers array. A default ObjectMapper
     * rejects unknown properties, so an entry with other fields makes getLayersFilesArray return
     * no layers.
     */
    public static class LayerInfo {
        String size;
        String digest;
        String mediaType;

        public String getDigest() {
            return digest;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }
    }
}

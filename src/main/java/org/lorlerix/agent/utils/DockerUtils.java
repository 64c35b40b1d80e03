package org.lorlerix.agent.utils;

import java.io.File;

import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.dependency.resolver.docker.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.DockerImageSystemPackagesManager;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;
import org.lorlerix.utils.files.FilesScanner;

/**
 * The statistics and the file scan of a Docker image.
 */
public final class DockerUtils {

    private DockerUtils() {
    }

    public static void calculateSystemPackagesStatistics(DockerImageSystemPackagesManager systemPackagesManager, DockerImage dockerImage) {
        dockerImage.getStatistics().setSystemPackages(systemPackagesManager.getSystemPackagesMap().size());
    }

    /**
     * The file scan of the extracted image: every file under imageDir that matches the agent's
     * includes becomes a dependency of the project, with its SHA-1.
     */
    public static void scanDockerEntity(FSAConfigurationManager config, File imageDir, AgentProjectInfo projectInfo,
                                        DockerEntityStatistics statistics) {
        String[] files = new FilesScanner().getDirectoryContentWithAbsolutePath(imageDir.getPath(),
                config.getAgent().getIncludes(), new String[0], false, false);
        DependencyInfoFactory factory = new DependencyInfoFactory();
        for (String path : files) {
            File file = new File(path);
            projectInfo.getDependencies().add(factory.createDependencyInfo(file.getParentFile(), file.getName()));
        }
        statistics.setFiles(files.length);
    }
}

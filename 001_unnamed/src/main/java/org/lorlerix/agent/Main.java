package org.lorlerix.agent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.GsonBuilder;

import lorlerix.analysis.server.FSAgentServer;

import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.fs.scanOrigins.ViaMultiModuleAnalyzerScanOrigin;
import org.lorlerix.fs.scanOrigins.artifactory.ArtifactoryScanOrigin;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.StatusCode;

/**
 * The program's start: reads the configuration, resolves the dependencies of the scan folders,
 * and sends them to the service as one project, with the projects of the Artifactory scan when
 * artifactory.enableScan is set, or writes the update request to a file when offline. Ends with
 * the summary of the timed steps. With -analyzeMultiModule it only writes the multi-module setup
 * file and ends with that scan's status.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args).getValue());
    }

    public static StatusCode run(String[] args) {
        long start = System.currentTimeMillis();
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        config.printStatisticsStartMessage();
        config.setElapsedTime(System.currentTimeMillis() - start);

        List<String> errors = config.getErrors();
        if (!errors.isEmpty()) {
            errors.forEach(error -> System.err.println("Error: " + error));
            return StatusCode.ERROR;
        }
        if (config.isSetUpMuiltiModuleFile()) {
            return new ViaMultiModuleAnalyzerScanOrigin(config).scan();
        }

        Statistics resolution = new GeneralStatistics("Dependency Resolution");
        resolution.startStatisticLog();
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (ResolutionResult result : new DependencyResolutionService(config.getPropertiesMap())
                .resolveDependencies(config.getDependencyDirs())) {
            result.getResolvedProjects().keySet().forEach(project -> dependencies.addAll(project.getDependencies()));
        }
        resolution.endStatisticLog(CompletionStatus.COMPLETED);
        if (FailErrorLevelHandler.getInstance().isFailed()) {
            System.err.println("Error: the dependency resolution failed (failErrorLevel=ALL); nothing was sent");
            System.out.println(SummaryStatistics.getInstance());
            return StatusCode.ERROR;
        }

        RequestConfiguration request = config.getRequest();
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates("", request.getProjectName(), "1.0"));
        project.setDependencies(dependencies);
        List<AgentProjectInfo> projects = new ArrayList<>(List.of(project));
        if (config.getAgent().isArtifactoryEnableScan()) {
            ArtifactoryScanOrigin artifactory = new ArtifactoryScanOrigin(config);
            if (artifactory.scan() != StatusCode.SUCCESS) {
                System.err.println("Error: " + artifactory.getScanOriginName() + " could not connect to " + config.getAgent().getArtifactoryUrl());
                System.out.println(SummaryStatistics.getInstance());
                return StatusCode.ERROR;
            }
            projects.addAll(artifactory.getProjectsDetails().getProjects());
        }

        StatusCode status = send(config, projects);
        System.out.println(SummaryStatistics.getInstance());
        return status;
    }

    /**
     * Sends each project, the resolvers' one first, the same way; offline, their requests are
     * written as one.
     */
    private static StatusCode send(FSAConfigurationManager config, List<AgentProjectInfo> projects) {
        RequestConfiguration request = config.getRequest();
        LorlerixService service = new LorlerixService(config.getSender().getServiceUrl());
        Statistics sending = new GeneralStatistics("Update Inventory");
        sending.startStatisticLog();
        try {
            UpdateInventoryRequest offlineRequest = null;
            for (AgentProjectInfo project : projects) {
                FSAgentServer server = new FSAgentServer(project, service, request.getApiKey(), request.getUserKey());
                List<DependencyInfo> dependencies = project.getDependencies();
                String name = project.getCoordinates().getArtifactId();
                if (!config.getOffline().isOffline()) {
                    server.sendDependencies(dependencies, request.getProductName(), name);
                } else if (offlineRequest == null) {
                    String product = request.getProductToken() != null ? request.getProductToken() : request.getProductName();
                    offlineRequest = server.getOFfline(dependencies, product, name);
                } else {
                    offlineRequest.getProjects().addAll(server.getOFfline(dependencies, null, name).getProjects());
                }
            }
            if (offlineRequest != null) {
                String file = config.getOffline().getRequestFile();
                try (Writer writer = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8)) {
                    new GsonBuilder().setPrettyPrinting().create().toJson(offlineRequest, writer);
                } catch (IOException e) {
                    String why = e instanceof NoSuchFileException ? "its folder does not exist"
                            : e instanceof AccessDeniedException ? "permission denied" : e.toString();
                    throw new IOException("Could not write the offline request file " + file + ": " + why, e);
                }
                System.out.println("Offline update request written to " + file);
            }
            sending.endStatisticLog(CompletionStatus.COMPLETED);
            return StatusCode.SUCCESS;
        } catch (WssServiceException | IOException e) {
            sending.endStatisticLog(CompletionStatus.FAILED);
            System.err.println("Error: " + e.getMessage());
            return StatusCode.ERROR;
        }
    }
}

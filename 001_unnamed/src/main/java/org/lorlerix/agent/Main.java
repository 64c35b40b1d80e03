package org.lorlerix.agent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.StatusCode;

/**
 * The program's start: reads the configuration, resolves the dependencies of the scan folders,
 * and sends them to the service as one project, or writes the update request to a file when
 * offline. Ends with the summary of the timed steps. With -analyzeMultiModule it only writes the
 * multi-module setup file and ends with that scan's status.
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

        StatusCode status;
        if (FailErrorLevelHandler.getInstance().isFailed()) {
            System.err.println("Error: the dependency resolution failed (failErrorLevel=ALL); nothing was sent");
            status = StatusCode.ERROR;
        } else {
            status = send(config, dependencies);
        }
        System.out.println(SummaryStatistics.getInstance());
        return status;
    }

    private static StatusCode send(FSAConfigurationManager config, List<DependencyInfo> dependencies) {
        RequestConfiguration request = config.getRequest();
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates("", request.getProjectName(), "1.0"));
        project.setDependencies(dependencies);
        FSAgentServer server = new FSAgentServer(project, new LorlerixService(config.getSender().getServiceUrl()),
                request.getApiKey(), request.getUserKey());
        Statistics sending = new GeneralStatistics("Update Inventory");
        sending.startStatisticLog();
        try {
            if (config.getOffline().isOffline()) {
                String product = request.getProductToken() != null ? request.getProductToken() : request.getProductName();
                UpdateInventoryRequest offlineRequest = server.getOFfline(dependencies, product, request.getProjectName());
                try (Writer writer = Files.newBufferedWriter(Paths.get(config.getOffline().getRequestFile()), StandardCharsets.UTF_8)) {
                    new GsonBuilder().setPrettyPrinting().create().toJson(offlineRequest, writer);
                }
                System.out.println("Offline update request written to " + config.getOffline().getRequestFile());
            } else {
                server.sendDependencies(dependencies, request.getProductName(), request.getProjectName());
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

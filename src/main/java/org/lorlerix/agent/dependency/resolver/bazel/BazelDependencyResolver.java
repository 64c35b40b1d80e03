/*
 * Finds Bazel WORKSPACE files and turns each one into a project holding its declared dependencies.
 * Before that, it can optionally run bazel build, and when no target is configured also bazel
 * sync. resolveDependencies drives the flow: pre-step commands first, then BazelWorkspaceParser
 * splits the files into rule blocks and resolves them into dependency lists keyed by workspace
 * file, and createProjectsFromWorkspace wraps each list in a project. The two fields set at
 * construction decide whether and which pre-step commands run, and bazel shutdown is attempted
 * after every resolution, successful or not.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation(prefix= "bazel")
@EnableDependencyResolver(enableFlags = "bazel.resolveDependencies")
public class BazelDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(BazelDependencyResolver.class);
    public static final String BUILD = "BUILD";
    /**
     * Set once through init; when true, resolveDependencies runs the build (and possibly sync)
     * pre-step before parsing.
     */
    private boolean bazelRunPreStep;
    /**
     * Target handed to bazel build; blank or null means a plain bazel build followed by bazel
     * sync.
     */
    private String bazelBuildTarget;


    public BazelDependencyResolver() {
        init(false, "");
    }

    public BazelDependencyResolver(Map<String, Object> properties) {
        // Unboxing the bazel.runPreStep value needs it to be a non-null Boolean, otherwise
        // construction throws; an absent bazel.targets becomes null, which the blank checks treat
        // like an empty target.
        init ((boolean) properties.get("bazel.runPreStep"), (String) properties.get("bazel.targets"));
    }

    private void init (boolean bazelRunPreStep, String bazelBuildTarget) {
        this.bazelRunPreStep = bazelRunPreStep;
        this.bazelBuildTarget = bazelBuildTarget;
    }

    @Override
    public String getDependencyTypeName() {
        return "bazel";
    }

    @Override
    public String[] getBomPattern() {
        // Matches any name containing WORKSPACE anywhere, not only a file named exactly WORKSPACE.
        return new String[]{"regex:.*(?:WORKSPACE).*"};
    }

    @Override
    public String[] getValidateCommandParams(){
        return  new String[]{"bazel",  "--version"};
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params){
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.info("BazelDependencyResolver - resolveDependencies - Start");
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        try {
            if (bazelRunPreStep) {
                // A failed build is passed to failErrorLevelHandler under the preStep category;
                // this method itself does not return early on it.
                if (!runPreStep(projectFolder, bazelBuildTarget)) {
                    failErrorLevelHandler.handleFailErrorLevel("Running 'bazel build' failed", logger, "preStep", false);
                }
                // Sync only follows a build of the whole workspace; with an explicit target it is
                // skipped.
                if(StringUtils.isBlank(bazelBuildTarget)){
                    if (!runBazelSync (projectFolder)) {
                        failErrorLevelHandler.handleFailErrorLevel("Running 'bazel sync' failed", logger, "preStep", false);
                    }
                }
            }
            BazelWorkspaceParser bazelParser = new BazelWorkspaceParser(new HashMap<>());
            // resolveBlocks then turns the blocks into one dependency list per workspace file
            // path.
            Map<String, List<RuleBlock>> workspaceFileBlocksMap = bazelParser.parseWorkspaceFilesIntoBlocks(bomFiles);
            Map<String, List<DependencyInfo>> workspaceDependencies = bazelParser.resolveBlocks(workspaceFileBlocksMap);
            projects = createProjectsFromWorkspace(workspaceDependencies);
        } catch (Exception e){
            logger.error("Exception occurred when running Bazel: {}", e.getMessage());
            logger.debug("", e);
            failErrorLevelHandler.handleFailErrorLevel("", logger, "error", false);
        } finally {
            // In finally so bazel shutdown is attempted even after an exception; a false result
            // only logs a warning.
            if(!bazelShutDownLocalServer(projectFolder)){
                logger.warn("unable to shutdown bazel local server in : {}, could be server timed out also.",projectFolder);
            }
        }
        logger.info("BazelDependencyResolver - resolveDependencies - End");
        return new ResolutionResult(projects, getExcludes(), getDependencyType(), topLevelFolder);
    }

    private boolean bazelShutDownLocalServer(String projectFolder) {
        Cli cli = new Cli();
        return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "shutdown"));

    }

    private boolean runBazelSync(String projectFolder) {
        Cli cli = new Cli();
        return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "sync"));
    }

    private boolean runPreStep(String projectFolder, String bazelBuildTarget) {
        Cli cli = new Cli();
        if(StringUtils.isNotBlank(bazelBuildTarget)) {
            return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "build", bazelBuildTarget));
        } else {
            return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "build"));
        }
    }

    /**
     * Each workspace file becomes one project named after the folder holding it, e.g.
     * /repo/app/WORKSPACE gives artifactId app and path /repo/app. A file path with no parent
     * makes new File(null) throw, which resolveDependencies catches.
     */
    private Map<AgentProjectInfo, Path> createProjectsFromWorkspace(Map<String, List<DependencyInfo>> workspaceDependencies) {
        Map<AgentProjectInfo, Path> resolvedProjects = new HashMap<>();
        workspaceDependencies.forEach((workspaceFile,dependencyInfos)-> {
            Coordinates coordinates = new Coordinates();
            AgentProjectInfo projectInfo = new AgentProjectInfo();
            String parentFolder = new File(workspaceFile).getParent();
            coordinates.setArtifactId(new File(parentFolder).getName());
            projectInfo.setCoordinates(coordinates);
            projectInfo.setDependencies(dependencyInfos);
            resolvedProjects.put(projectInfo, Paths.get(parentFolder));
            logger.debug("Created project: {}", coordinates.getArtifactId());
        });
        return resolvedProjects;
    }

    /**
     * EUA is not offered for Bazel, so the four EUA methods below return fixed values.
     */
    @Override
    public boolean isEuaSupported (){
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures(){
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("WORKSPACE");
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.emptyList();
    }

    @Override
    protected DependencyType getDependencyType() {
        return null;
    }

    @Override
    public Collection<String> getExcludes() {
        return Collections.emptyList();
    }

}

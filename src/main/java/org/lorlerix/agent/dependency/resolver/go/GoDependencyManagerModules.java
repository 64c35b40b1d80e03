/*
 * Decides whether Go modules can be used and prepares a project for them by running the go tool,
 * then reuses the inherited go.mod and vendor/modules.txt parsing. preStepInit runs 'go mod init'
 * only when neither vendor/modules.txt nor go.mod exists and modules are usable. preStepPostInit
 * then runs 'go build' and 'go mod vendor' so that vendor/modules.txt exists for the parser. Both
 * steps call checkForModulesAvailability, which runs 'go version' once and reads the GOPATH and
 * GO111MODULE environment variables. It caches the answer on the instance, so every later call
 * returns the first result.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;

/**
 * The "go mod" (modules) dependency manager, supported from Go version 1.11 and above.
 *
 */
@EnableRecommendation(prefix = "go")
public class GoDependencyManagerModules extends GoDependencyManagerVGO{
    /**
     * Cache for checkForModulesAvailability: null until the first check, then true or false for
     * the lifetime of this instance, whatever folder is passed later.
     */
    private Boolean modulesAvailable;

    /* --- Constructors --- */

    public GoDependencyManagerModules(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerModules() {
    }
    /* --- overridden methods --- */

    @Override
    protected File copyToTempFolder(String rootDirectory) {
        // Always null: this manager never copies the project to a temporary folder.
        return null;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepInit() - Start - Directory {}", directory);
        // Reset first so a flag left by an earlier call does not carry over; it is set true only
        // when this call runs init because no dependencies file exists.
        allowDeleteNewFile = false;
        boolean statusInit = true;
        File dependenciesFile = getDependenciesFile(directory);
        if (dependenciesFile == null) {
            // Run go mod init
            if(checkForModulesAvailability(directory)) {
                allowDeleteNewFile = true;
                // The module name given to 'go mod init' is the MODULES type string itself.
                String[] commandArgs = cli.getCommandParams("go", "mod", "init", GoDependencyManagerType.MODULES.getType());
                statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
            }else{
                // No dependencies file and modules unusable means nothing can be created, so the
                // pre-step reports failure.
                statusInit= false;
            }
        }
        logger.debug("GoDependencyManager Modules -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager Modules -  preStepPostInit() - Start - Directory {}", directory);
        boolean commandStatus = false;
        // When modules are unavailable neither command runs and the result stays false.
        if(checkForModulesAvailability(directory)) {
            // run build
            String[] commandArgs = cli.getCommandParams("go", "build");
            boolean buildStatus = cli.runCmdWithoutOutput(directory, commandArgs);

            // run vendor
            commandArgs = cli.getCommandParams("go", "mod", "vendor");
            boolean vendorStatus = cli.runCmdWithoutOutput(directory, commandArgs);
            // Both commands always run even if the build fails; the step succeeds only if both
            // return true.
            commandStatus = buildStatus && vendorStatus;
        }
        logger.debug("GoDependencyManager Modules -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public String[] getBomPattern() {
        // Matches go.mod files, vendored modules.txt files, and any path ending in "go".
        return new String[]{"**/*go.mod", "**/*vendor/modules.txt", "**/*go"};
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'go mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'go build' command, please fix your code/imports for maximum results.";
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.MODULES;
    }

    @Override
    public String getFileErrorMessage() {
        return "Cannot find vendor" + fileSeparator + "modules.txt" + " " + "file. '" + getDependencyManager().getType() + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    /* --- Private methods --- */

    /**
     * Checks if the current state of the project allows using 'modules' as dependency manager.
     * The Go version must be 1.11 or above, and one of the following conditions must apply:
     * - GO111MODULE is 'on'.
     * - GO111MODULE isn't set (or is 'auto') and the current working directory is outside of GOPATH.
     * The result is computed once and cached.
     *
     * @param projectFolder - current working directory
     * @return true if modules are available
     */
    private boolean checkForModulesAvailability(String projectFolder){
        // Computed on the first call only; projectFolder is used only then.
        if (modulesAvailable==null){
            // check go version
            if(isGoVersionValid()){
                modulesAvailable = checkProjectLocation(projectFolder);
            } else { // if go version is invalid
                logger.debug("failed to find valid Go version; scanning without dependency manager is supported from Go version 1.11 and above");
                modulesAvailable = false;
            }
        }

        return modulesAvailable;
    }

    private boolean checkProjectLocation(String projectFolder) {

        // GO111MODULE unset, empty or "auto" allows modules only outside GOPATH; "on" always
        // allows them; "off" and any other value refuse them.
        String goPath = GoUtils.getEnvVariableGoPath();
        String go111Module = GoUtils.getEnvVariableGo111Module();

        // check go111Module value
        if (StringUtils.isEmpty(go111Module) || go111Module.equals("auto")) {
            // working inside GOPATH fails
            if (!StringUtils.isEmpty(goPath) && projectFolder.contains(goPath)) {
                logger.warn("the GO111MODULE isn't set (or set to 'auto'); in such case Go 1.11+ does not allow projects inside of GOPAHT/src to be scanned when any dependency manager" +
                        " other than 'modules' is set in the 'go.dependencyManager' flag;" +
                        "Please set a valid value for 'go.dependencyManager' or move the project outside of GOPAHT/src");
                // The GOPATH check is a plain substring test, so a folder path that contains the
                // GOPATH text anywhere counts as inside it.
                return false;
            }

            // Reached when GOPATH is unset or empty, or the folder does not contain it.
            return true; // working outside of gopath
        } else if (go111Module.equals("on")) {
            return true;
        } else if (go111Module.equals("off")) {
            logger.warn("the value of GO111MODULE is set to 'off' - remove it or set it to 'on' to support scanning with 'modules' dependency manager");
        }

        // default to false
        return false;
    }

}

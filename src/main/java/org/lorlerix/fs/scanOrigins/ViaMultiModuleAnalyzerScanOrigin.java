/*
 * Picks multi-module components once, at construction, from the configured package managers.
 * scan() then asks an EuaMultiModuleAnalyzer, rooted at the first dependency directory, to find
 * bom files for each component. If any component has bom files, it writes the app-paths setup file
 * using the configured exclusions. The result becomes a status code: CLIENT_FAILURE when no bom
 * files are found, ERROR when the file cannot be written, SUCCESS otherwise.
 */
package org.lorlerix.fs.scanOrigins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleAnalyzer;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.GradleMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.MavenMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.NpmMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.SbtMultiModuleComponent;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerFactory;

public class ViaMultiModuleAnalyzerScanOrigin extends ScanOrigin {

    private Logger logger = LoggerFactory.getLogger(ViaMultiModuleAnalyzerScanOrigin.class);

    /**
     * Filled only by addMultiModuleComponents during construction and only read by scan(). Order
     * follows the package-manager list, and a manager named twice adds two components.
     */
    private Collection<EuaMultiModuleComponent> euaMultiModuleComponents = new ArrayList<>();

    private static final String VIA_MULTI_MODULE_ANALYZER_SCAN = "Via Multi Module Analyzer";

    public ViaMultiModuleAnalyzerScanOrigin(FSAConfigurationManager config) {
        super(config);
        addMultiModuleComponents(config);
    }

    @Override
    public StatusCode scan() {
        boolean foundBomFiles = false;
        StatusCode statusCode = StatusCode.SUCCESS;
        // Only the first dependency directory is analyzed, so getDependencyDirs() must hold at
        // least one entry or get(0) throws before any component is processed.
        EuaMultiModuleAnalyzer euaMultiModuleAnalyzer = new EuaMultiModuleAnalyzer(config.getAnalyzeMultiModule(), config.getDependencyDirs().get(0));

        // findBomFiles must run for a component before getBomFiles is read for it. Every component
        // is still searched after a match, and a single component with bom files is enough to
        // write the setup file.
        for (EuaMultiModuleComponent euaMultiModuleComponent : euaMultiModuleComponents) {
            euaMultiModuleAnalyzer.findBomFiles(euaMultiModuleComponent);
            if (!euaMultiModuleAnalyzer.getBomFiles(euaMultiModuleComponent).isEmpty()) {
                foundBomFiles = true;
            }
        }

        boolean successToWriteFile;

        if (foundBomFiles) {
            successToWriteFile = euaMultiModuleAnalyzer.createAppPathsFile(config.getAnalyzeMultiModuleExclusions());
        } else {
            successToWriteFile = false;
            // Reached when no component found any bom file, so createAppPathsFile is never called.
            logger.error("Multi-module analysis could not establish the appPath based on the specified path. Please review the specified -d path.");
            statusCode = StatusCode.CLIENT_FAILURE;
        }
        if (successToWriteFile) {
            logger.info("The multi-module analysis setup file was created successfully.");
        } else {
            // Keeps the CLIENT_FAILURE set for the no-bom-files case instead of overwriting it.
            // Only a failed write after bom files were found turns SUCCESS into ERROR.
            if (statusCode == StatusCode.SUCCESS) {
                statusCode = StatusCode.ERROR;
            }
        }
        return statusCode;
    }

    @Override
    public String getScanOriginName() {
        return VIA_MULTI_MODULE_ANALYZER_SCAN;
    }

    // private methods

    private void addMultiModuleComponents(FSAConfigurationManager config) {

        List<String> analyzeMultiModulePackageManagers;

        // A null or empty setting selects every value from
        // MultiModulePackageManagerTypes.getStringValues(). Otherwise only the listed names are
        // used, in their given order.
        if (config.getAnalyzeMultiModulePackageManagers() == null || config.getAnalyzeMultiModulePackageManagers().length == 0) {
            analyzeMultiModulePackageManagers = MultiModulePackageManagerTypes.getStringValues();
        } else {
            analyzeMultiModulePackageManagers = Arrays.asList(config.getAnalyzeMultiModulePackageManagers());
        }

        for (String packageManager : analyzeMultiModulePackageManagers) {
            MultiModulePackageManagerTypes packageManagerType = MultiModulePackageManagerTypes.fromString(packageManager);
            // Entries for which fromString returns null add no component, so a list holding only
            // such entries leaves the collection empty and scan() reports CLIENT_FAILURE.
            if (packageManagerType != null) {
                switch (packageManagerType) {
                    case MAVEN:
                        euaMultiModuleComponents.add(new MavenMultiModuleComponent(config.getResolver()));
                        break;
                    case GRADLE:
                        euaMultiModuleComponents.add(new GradleMultiModuleComponent(config.getResolver()));
                        break;
                    case NPM:
                        euaMultiModuleComponents.add(new NpmMultiModuleComponent(config.getResolver()));
                        break;
                    case SBT:
                        euaMultiModuleComponents.add(new SbtMultiModuleComponent(config.getResolver()));
                        break;
                }
            }
        }
    }
}

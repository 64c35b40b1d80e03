/*
 * Narrows a Bazel workspace's Go dependency list to the dependencies matched by Go imports,
 * reusing the import scanning and matching of GoDependencyManagerAbstract.
 * resolveTransitiveGoDependencies stores the external-dependencies folder and an
 * artifactId-to-folder map in fields. It then scans imports in the workspace folder and in the
 * external folder, matches them against the declared dependencies and rewrites the caller's list
 * in place. getParentPathOfDependency and cloneDependencyWithoutChildren supply Bazel-specific
 * paths and copies to the inherited matching, while the remaining overrides return fixed empty,
 * false or null values.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerAbstract;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;

public class BazelGoTransitiveDependencies extends GoDependencyManagerAbstract {

    /**
     * Set by resolveTransitiveGoDependencies and read by getParentPathOfDependency, so that method
     * relies on a prior resolve call; both fields stay null until then.
     */
    private String externalDependenciesPath;
    private Map<String, String> artifactIdFolderName;

    public BazelGoTransitiveDependencies() {
        super(false, false, false);
    }

    public void resolveTransitiveGoDependencies(String workspaceFile, List<DependencyInfo> depInfos, String externalDependenciesPath) {
        // The import-parser temp folder is created once and reused by later calls on the same
        // instance.
        if (StringUtils.isEmpty(importsParserDirPath)) {
            importsParserDirPath = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_GO_IMPORTS_PARSER_FOLDER);
        }
        // Without an existing external folder or an installed go tool, nothing is scanned and
        // depInfos is left as given.
        if (StringUtils.isNotBlank(externalDependenciesPath) && Paths.get(externalDependenciesPath).toFile().isDirectory()) {
            if (isGoInstalled()) {
                Map<String, DependencyInfo> workspaceDependencies = new HashMap<>();
                for (DependencyInfo dep : depInfos) {
                    // putIfAbsent keeps the first dependency for a repeated artifactId, so later
                    // duplicates play no part in matching; the folder map below follows the same
                    // rule.
                    workspaceDependencies.putIfAbsent(dep.getArtifactId(), dep);
                }

                artifactIdFolderName = new HashMap<>();
                for (DependencyInfo depInfo: depInfos) {
                    artifactIdFolderName.putIfAbsent(depInfo.getArtifactId(), depInfo.getFilename());
                }
                this.externalDependenciesPath = externalDependenciesPath;

                String rootDirectory = new File(workspaceFile).getParent();
                // Imports are collected separately for the project's own sources, in the folder
                // holding the WORKSPACE file, and for the external sources, then matched together.
                Map<String, List<String>> pathToImportsMainProject = findImports(rootDirectory, new String[0]);
                Map<String, List<String>> pathToImportsVendorFolder = findImports(externalDependenciesPath, new String[0]);
                List<DependencyInfo> matchedDependencies = matchImportsToDependencies(rootDirectory, pathToImportsMainProject, pathToImportsVendorFolder, workspaceDependencies);
                // The caller's list is replaced in place, so it must be modifiable; when nothing
                // matches, the declared dependencies are kept rather than emptied.
                if (!matchedDependencies.isEmpty()) {
                    depInfos.clear();
                    depInfos.addAll(matchedDependencies);
                }
            }
        }
    }

    @Override
    protected String getParentPathOfDependency(String directory, String depImportArtifactId) {
        // Example: externalDependenciesPath /out/external and a dependency whose filename is
        // com_x_y give /out/external/com_x_y/, always with a trailing separator.
        return Paths.get(externalDependenciesPath + fileSeparator + artifactIdFolderName.get(depImportArtifactId)).toString() + fileSeparator;
    }

    @Override
    protected DependencyInfo cloneDependencyWithoutChildren(DependencyInfo resultDependency, String newArtifactId) {

        // Copies identity and file metadata but no child dependencies.
        DependencyInfo cloneDep = new DependencyInfo(resultDependency.getGroupId(), newArtifactId, resultDependency.getVersion());
        cloneDep.setSystemPath(resultDependency.getSystemPath());
        cloneDep.setChecksums(resultDependency.getChecksums());
        cloneDep.setCommit(resultDependency.getCommit());

        // The sha1 is reused only when the artifactId is unchanged; a clone with a new artifactId
        // gets its sha1 from the inherited setSha1 instead.
        if (newArtifactId.equals(resultDependency.getArtifactId())) {
            cloneDep.setSha1(resultDependency.getSha1());
        } else {
            setSha1(cloneDep);
        }
        cloneDep.setDependencyFile(resultDependency.getDependencyFile());
        cloneDep.setDependencyType(resultDependency.getDependencyType());
        cloneDep.setFilename(resultDependency.getFilename());
        return cloneDep;
    }

    @Override
    protected boolean isImprovedResolving() {
        return true;
    }

    @Override
    protected List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        // Returns null; in this file dependencies enter only through
        // resolveTransitiveGoDependencies, not through this hook.
        return null;
    }

    @Override
    protected boolean preStepInit(String directory) {
        return false;
    }

    @Override
    protected boolean preStepPostInit(String directory) {
        return false;
    }

    @Override
    protected File getDependenciesFile(String directory) {
        return null;
    }

    @Override
    protected List<DependencyInfo> parse(File dependencyFile) throws IOException {
        return null;
    }

    @Override
    protected String getInitErrorMessage() {
        return null;
    }

    @Override
    protected String getPostInitErrorMessage() {
        return null;
    }

    @Override
    protected String getFileErrorMessage() {
        return null;
    }

    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return null;
    }

    @Override
    protected String[] getManifestFileArr() {
        return new String[0];
    }


    @Override
    public String[] getBomPattern() {
        return new String[0];
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[0];
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return null;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> resolverConfigs) {

    }

    @Override
    public boolean isEuaSupported() {
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }

}

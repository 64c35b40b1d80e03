/*
 * Turns every .csproj among the bom files into one project record of the NuGet dependency type.
 * resolveDependencies parses each file and chooses its collector by what lies beside it: the
 * packages.config collector when that file exists, the .csproj collector with the NuGet cache
 * otherwise. Each record is stored with the project's folder, and all of them go back in one
 * result. The other overrides tell the framework which files select this resolver and count as
 * manifests, which extensions count as NuGet artifacts, and that it gives no validate command and
 * no excludes.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Resolves .NET projects: each .csproj gives one project named after the file. A packages.config
 * beside it gives the packages (from the solution's "packages" folder); otherwise the project's
 * references do, with the packages from the NuGet cache in the user's home.
 */
@EnableDependencyResolver(enableFlags = "nuget.resolveDependencies")
public class NugetDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(NugetDependencyResolver.class);

    /**
     * Used for the bom pattern, the recommendation check and the manifest list alike, so changing
     * it changes all three.
     */
    private static final String CSPROJ = ".csproj";
    /**
     * Looked for only in the folder of each .csproj, not elsewhere in the tree.
     */
    private static final String PACKAGES_CONFIG = "packages.config";

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NUGET.name();
    }

    @Override
    public String[] getBomPattern() {
        // Matches a .csproj at any depth below the scanned folder.
        return new String[] {"**/*" + CSPROJ};
    }

    @Override
    public String[] getValidateCommandParams() {
        // Empty, so no command is given to check for an installed tool.
        return new String[0];
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return Collections.singletonList("**/*" + CSPROJ);
    }

    @Override
    public void recommendationHandler(Set<String> files, Map<String, Object> params) {
        // Only a .csproj outside an excluded target folder counts; putIfAbsent keeps a value the
        // caller already set, so an explicit false stays false.
        if (files.stream().anyMatch(file -> file.endsWith(CSPROJ) && !isExcludedTargetFolder(file))) {
            params.putIfAbsent("nuget.resolveDependencies", true);
        }
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        NugetParser parser = new NugetParser();
        NugetCsprojCollector csprojCollector = new NugetCsprojCollector();
        NugetPackagesConfigCollector packagesConfigCollector = new NugetPackagesConfigCollector();
        // The global package cache under the user's home, such as <home>/.nuget/packages; the
        // .csproj collector reads package folders from here.
        String cache = Paths.get(System.getProperty("user.home"), ".nuget", "packages").toString();
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        for (String bomFile : bomFiles) {
            Csproj csproj = parser.parseCsprojXml(bomFile);
            // An unreadable project file is logged and left out; the other files still resolve.
            if (csproj == null) {
                logger.warn("Failed to parse NuGet project file {}", bomFile);
                continue;
            }
            // Made absolute first so a bare name such as "App.csproj" still has a parent folder.
            File folder = new File(bomFile).getAbsoluteFile().getParentFile();
            File packagesConfig = new File(folder, PACKAGES_CONFIG);
            List<DependencyInfo> dependencies;
            if (packagesConfig.isFile()) {
                // The solution's packages folder is the sibling of the project folder: for
                // sln/App/App.csproj it is sln/packages; null is passed when it does not exist.
                File packages = new File(folder.getParentFile(), "packages");
                dependencies = packagesConfigCollector.collectPackagesConfig(csproj, packagesConfig.getPath(), bomFile,
                        packages.isDirectory() ? packages.getPath() : null);
            } else {
                dependencies = csprojCollector.collectDependencies(csproj, bomFile, cache);
            }
            AgentProjectInfo project = new AgentProjectInfo();
            Coordinates coordinates = new Coordinates();
            // The project's name is the file name without its extension, so sln/App/App.csproj
            // gives "App".
            coordinates.setArtifactId(FilenameUtils.getBaseName(bomFile));
            project.setCoordinates(coordinates);
            // A collector's null becomes an empty list, so the project is still reported.
            project.setDependencies(dependencies == null ? new ArrayList<>() : dependencies);
            projects.put(project, folder.toPath());
        }
        // Excludes come from getExcludes, which is empty here.
        return new ResolutionResult(projects, getExcludes(), getDependencyType(), topLevelFolder);
    }

    @Override
    public boolean isEuaSupported() {
        return true;
    }

    /**
     * The file kinds of NuGet artifacts.
     */
    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>(Arrays.asList(".dll", ".nupkg"));
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        // No pre-condition failure is ever reported.
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return ViaLanguage.DOTNET;
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList(CSPROJ, PACKAGES_CONFIG);
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".cs");
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.NUGET;
    }

    @Override
    public Collection<String> getExcludes() {
        return Collections.emptyList();
    }
}

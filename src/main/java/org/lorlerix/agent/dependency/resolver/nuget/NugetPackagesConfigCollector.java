/*
 * Builds dependency records for the entries of a packages.config file, reusing what
 * NugetCsprojCollector found in the matching project. collectPackagesConfig parses the config,
 * then collects the csproj dependencies using the packages directory as the cache path and indexes
 * them by "id/version". Each config entry then either copies a matching csproj record or gets a
 * new one from buildDependencyInfo. That new record's system path points at a .nupkg found by
 * scanning the packages directory, when one matches. Output follows the config's order with at
 * most one record per config entry, so csproj dependencies absent from the config are not
 * returned.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackageData;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Parses packages.config
 */
public class NugetPackagesConfigCollector {

    private final static Logger logger = LoggerFactory.getLogger(NugetPackagesConfigCollector.class);

    private NugetParser nugetParser;
    private NugetCsprojCollector csprojCollector;
    private HashCalculator hashCalculator;

    public NugetPackagesConfigCollector() {
        nugetParser = new NugetParser();
        csprojCollector = new NugetCsprojCollector();
        hashCalculator = new HashCalculator();
    }

    /* --- Public methods --- */

    public List<DependencyInfo> collectPackagesConfig(Csproj csproj, String packagesConfigPath, String bomFile, String packagesDirectory) {
        // Returns null both when the config cannot be parsed and when it lists no packages;
        // callers cannot tell these apart from the return value.
        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - START - bom:{} config:{}", bomFile, packagesConfigPath);

        PackagesConfig packagesConfig = nugetParser.parsePackagesConfig(packagesConfigPath);
        if (packagesConfig == null) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, error parsing file: {}",
                    bomFile, packagesConfigPath);
            return null;
        }

        if (packagesConfig.getPackageList() == null || packagesConfig.getPackageList().isEmpty()) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, no dependencies found parsing file: {}",
                    bomFile, packagesConfigPath);
            return null;
        }

        // scan the packages directory for all nupkg files
        List<String> nupkgFilesList = null;
        // The scan runs once per call and collects every .nupkg under the directory at any depth.
        // With a blank directory the list stays null, and buildDependencyInfo keeps the config
        // path as the system path.
        if (StringUtils.isNotBlank(packagesDirectory)) {
            FilesScanner fs = new FilesScanner();
            String[] nupkgFiles = fs.getDirectoryContentWithAbsolutePath(
                        packagesDirectory,
                        new String[]{"**/*.nupkg"},
                        new String[0],
                        !OsUtils.isWindows(),
                        false);
            nupkgFilesList = Arrays.asList(nupkgFiles);
        }
        List<DependencyInfo> resolvedDependencies = new LinkedList<>();
        // Keyed by artifactId + "/" + version, e.g. "Foo/1.0.0". When the csproj yields two
        // records with the same key, the later one replaces the earlier.
        Map<String, DependencyInfo> dependencyMap = new HashMap<>();

        // A null result (no csproj or no item groups) leaves the map empty, so every config entry
        // falls through to buildDependencyInfo.
        List<DependencyInfo> collected = csprojCollector.collectDependencies(csproj,bomFile,packagesDirectory);
        if (collected != null && !collected.isEmpty()) {
            collected.forEach(dependency -> {
                dependencyMap.put(dependency.getArtifactId() + "/" + dependency.getVersion(), dependency);
            });
        }

        for (PackageData pkg : packagesConfig.getPackageList()) {
            // The key must match the csproj key exactly, including case, for the csproj record to
            // be reused.
            String key = pkg.getId() + "/" + pkg.getVersion();
            DependencyInfo found = dependencyMap.get(key);
            if (found != null) {
                // The map's record is not added itself; its clone is the one given this entry's
                // target framework.
                DependencyInfo clone = DependencyInfoUtils.shallowPartialClone(found);
                clone.setLanguageVersion(pkg.getTargetFramework());
                resolvedDependencies.add(clone);
            } else {
                DependencyInfo created = buildDependencyInfo(pkg, bomFile, packagesConfigPath,
                        nupkgFilesList);
                if (created != null) {
                    resolvedDependencies.add(created);
                }
            }
        }

        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - END - result size: {}",DependencyInfoUtils.countTreeSize(resolvedDependencies));
        return resolvedDependencies;
    }

    private DependencyInfo buildDependencyInfo(PackageData pkg,
                                               String bomFile,
                                               String packagesConfigPath,
                                               List<String> nugetPackagesForScan) {
        // Returns null only when both id and version are blank; an entry with just one of them
        // still yields a record.
        if (StringUtils.isBlank(pkg.getId()) && StringUtils.isBlank(pkg.getVersion())) {
            return null;
        }
        DependencyInfo result = new DependencyInfo(pkg.getId(), pkg.getId(), pkg.getVersion());
        result.setDependencyType(DependencyType.NUGET);
        result.setLanguageVersion(pkg.getTargetFramework());
        result.setDependencyFile(bomFile);
        // The filename is the project file's name. The system path starts as the packages.config
        // path and is replaced below when a matching .nupkg was found.
        result.setFilename(Paths.get(bomFile).getFileName().toString());
        result.setSystemPath(packagesConfigPath);
        try {
            // add a checksum calculated from the name and version
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(result.getArtifactId().toLowerCase(), result.getVersion(), DependencyType.NUGET);
            result.setAdditionalSha1(additionalSha1);
            result.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (Exception e) {
            logger.debug("NugetPackagesConfigCollector - buildDependencyInfo - Failed calculating AdditionalSha1 for {} {}", result.getArtifactId(), result.getVersion(), e);
        }

        if (nugetPackagesForScan != null && !nugetPackagesForScan.isEmpty()) {
            // Looks for the first scanned file named "<id>.<version>.nupkg", e.g.
            // Foo.1.0.0.nupkg. Case must match, and scan order decides which of several copies
            // wins.
            String filename = result.getArtifactId() + "." + result.getVersion() + ".nupkg";
            Optional<String> first = nugetPackagesForScan.stream().filter(filepath -> Paths.get(filepath).getFileName().toString().equals(filename)).findFirst();
            if (first.isPresent()) {
                try {
                    result.setSystemPath(first.get());
                    String sha1 = hashCalculator.calculateSHA1(new File(first.get()));
                    result.setSha1(sha1);
                    result.addChecksum(ChecksumType.SHA1, sha1);
                } catch (Exception e) {
                    logger.debug("Failed calculating Sha1 for {}", first.get(), e);
                }
            }
        }
        return result;
    }

}

/*
 * Turns the references and package references of a parsed .csproj into dependency records.
 * collectDependencies walks each item group. A Reference goes through resolveReference, which
 * prefers the local file named by its hint path and falls back to a NuGet record. A
 * PackageReference goes straight to buildNugetDependencyInfo. NuGet records get a checksum built
 * from the lowercased name and version, plus a SHA-1 of the .nupkg when a non-wildcard version's
 * package file is in the user's NuGet cache. When a cache path is given, the finished list is
 * handed to NuspecCollector as the last step.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Reference;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Collects dependencies from the references and package references of a parsed .csproj file.
 */
public class NugetCsprojCollector {

    private static final Logger logger = LoggerFactory.getLogger(NugetCsprojCollector.class);

    private HashCalculator hashCalculator;
    private DependencyInfoFactory dependencyInfoFactory;
    /**
     * Used here only for its set of extensions that mark a local file as a NuGet artifact.
     */
    private NugetDependencyResolver nugetDependencyResolver;
    private NugetParser nugetParser;
    private NuspecCollector nuspecCollector;

    public NugetCsprojCollector() {
        hashCalculator = new HashCalculator();
        nuspecCollector = new NuspecCollector();

        dependencyInfoFactory = new DependencyInfoFactory();
        nugetDependencyResolver = new NugetDependencyResolver();
        nugetParser = new NugetParser();
    }

    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(Csproj csproj, String bomFile, String pathToCache) {
        // Returns null, not an empty list, when there is no project or no item groups, so callers
        // must check for null. Otherwise the list follows item-group order, with references before
        // package references within each group, and may be empty.
        logger.debug("NugetCsprojCollector - collectDependencies - START - bom: {}", bomFile);

        // dependencies
        if (csproj == null || csproj.getItemGroups() == null) {
            logger.debug("NugetCsprojCollector - collectDependencies - END - skipping {}, null input or empty ItemGroups", bomFile);
            return null;
        }

        // iterate through itemGroup
        List<DependencyInfo> projectDependencies = new LinkedList<>();
        for (ItemGroup itemGroup : csproj.getItemGroups()) {

            // references
            List<Reference> referencesList = itemGroup.getReferences();
            if (referencesList != null) {
                for (Reference reference : referencesList) {
                    // A reference is dropped only when it has no Include value; otherwise
                    // resolveReference always returns a record.
                    DependencyInfo resolved = resolveReference(reference, bomFile);
                    if (resolved != null) {
                        projectDependencies.add(resolved);
                    }
                }
            }

            // package references
            List<PackageReference> packageReferences = itemGroup.getPackagesReference();
            if (packageReferences != null) {
                for (PackageReference pkgRef : packageReferences) {
                    String artifactId = pkgRef.getInclude();
                    String version = pkgRef.getVersion();
                    // Package references with a blank Include are skipped. A missing Version is
                    // allowed and yields a record with no checksums.
                    if (StringUtils.isNotBlank(artifactId)) {
                        DependencyInfo resolved = buildNugetDependencyInfo(artifactId, version, bomFile);
                        projectDependencies.add(resolved);
                    }
                }
            }
        }

        // patch missing data
        if (pathToCache != null) {
            // Runs after both loops so it sees every collected record. With a null cache path this
            // step is skipped and the records keep only what was set above.
            nuspecCollector.collectDependencies(pathToCache, projectDependencies);
        }

        logger.debug("NugetCsprojCollector - collectDependencies - END - result size: {}", projectDependencies.size());
        return projectDependencies;
    }

    /* --- Private methods --- */

    private DependencyInfo resolveReference(Reference reference, String bomFile) {
        // Called before any getter below, so the include, version and hint path read next are the
        // values as they stand after this call.
        reference.parseComplexIncludeValues();

        String artifactId = reference.getInclude();
        String version = reference.getVersion();
        String artifactPath = reference.getHintPath();

        DependencyInfo result = null;

        // Without an Include there is no artifact id to name a record by, so the reference is
        // skipped even if its hint path points at a file.
        if (artifactId == null) {
            return null;
        }

        if (artifactPath != null) {
            File artifactFile = new File(artifactPath);

            // hintPath might be relative to the bom file, try resolving like so
            if (!artifactFile.isFile()) {
                // Example: for bom /src/app/app.csproj and hint path lib/a.dll, lib/a.dll is first
                // tried against the working directory, then /src/app/lib/a.dll is tried.
                String bomParent = Paths.get(bomFile).getParent().toAbsolutePath().toString();
                artifactFile = new File(Paths.get(bomParent, artifactPath).toUri());
            }

            if (artifactFile.isFile()) {
                result = buildGenericDependencyInfo(artifactId, version, bomFile, artifactFile);
            } else {
                logger.debug("NugetCsprojCollector - resolveReference - could not find the file referenced by: {}", artifactPath);
            }
        }

        // last option is Nuget
        if (result == null) {
            // Reached when there is no hint path or neither location held a file, so every
            // reference with an Include ends up with some record.
            result = buildNugetDependencyInfo(artifactId, version, bomFile);
        }
        return result;
    }

    private DependencyInfo buildGenericDependencyInfo(String artifactId, String version, String bomFile, File artifactFile) {
        // The record starts from the factory's view of the actual file. The project's id and
        // version then fill the name fields, with groupId set equal to artifactId.
        DependencyInfo depInfo = dependencyInfoFactory.createDependencyInfo(artifactFile.getParentFile(), artifactFile.getName());
        depInfo.setArtifactId(artifactId);
        depInfo.setGroupId(artifactId);
        depInfo.setVersion(version);
        depInfo.setDependencyFile(bomFile);
        // The type is set to NUGET only for matching extensions; for other files it stays whatever
        // the factory assigned.
        if (isNugetFileType(artifactFile.getName())) {
            depInfo.setDependencyType(DependencyType.NUGET);
        }

        return depInfo;
    }

    /**
     * A plain case-sensitive suffix test against every extension in the resolver's set; the first
     * match returns true.
     */
    private boolean isNugetFileType(String name) {
        for (String extension : nugetDependencyResolver.getEuaExtensions()) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private DependencyInfo buildNugetDependencyInfo(String artifactId, String version, String bomFile) {
        // Group and artifact id are both the package id. The system path points at the project
        // file because no local file is known here.
        DependencyInfo dependencyInfo = new DependencyInfo(artifactId, artifactId, version);
        dependencyInfo.setDependencyFile(bomFile);
        dependencyInfo.setDependencyType(DependencyType.NUGET);
        dependencyInfo.setDependencyFile(bomFile);
        dependencyInfo.setSystemPath(bomFile);

        // With a null version neither checksum is computed, and the record carries only name, type
        // and file fields.
        if(version != null) {
            try {
                // add a checksum calculated from the name and version
                String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(artifactId.toLowerCase(), version, DependencyType.NUGET);
                dependencyInfo.setAdditionalSha1(additionalSha1);
                dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            } catch (Exception e) {
                logger.debug("NugetCsprojCollector - Failed calculating AdditionalSha1 for {} {}", artifactId, version, e);
            }

            // The cache path is built from the version text, so a wildcard such as 1.* cannot name
            // one file and the lookup is skipped.
            if(!version.contains("*")) {
                // lookup version corresponding .nupkg in nuget cache (~/.nuget/packages) and calculate sha1 if found
                String sha1 = getSha1ForNupkg(artifactId.toLowerCase(), version);
                if (sha1 != null) {
                    dependencyInfo.setSha1(sha1);
                    dependencyInfo.addChecksum(ChecksumType.SHA1, sha1);
                }
            } else {
                logger.debug("Dependency {} with version {} couldn't parse successfully, continue to next dependency", artifactId, version);
            }
        }
        return dependencyInfo;
    }

    public String getSha1ForNupkg(String artifactId, String version) {
        // Builds <home>/.nuget/packages/<id>/<version>/<id>.<version>.nupkg. For id foo and
        // version 1.2.0 that is ~/.nuget/packages/foo/1.2.0/foo.1.2.0.nupkg. Returns null when the
        // file is absent or hashing fails, and callers treat null as no SHA-1.
        Path path = Paths.get(System.getProperty("user.home"), ".nuget","packages",artifactId);
        String fileName = artifactId + "." + version + ".nupkg";
        String filePath = Paths.get(path.toString(),version,fileName).toString();
        File nupkgFile = new File(filePath);
        String sha1 = null;
        if(nupkgFile.exists()) {
            try {
                sha1 = hashCalculator.calculateSHA1(nupkgFile);
            } catch (IOException e) {
                logger.debug("NugetCsprojCollector - Failed calculating sha1 for {} {}", artifactId, version, e);
            }
        } else {
            logger.info("nupkg for {} not found", artifactId);
        }
        return sha1;
    }
}

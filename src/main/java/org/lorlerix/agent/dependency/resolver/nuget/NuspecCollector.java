/*
 * Completes package records in place from a package folder's .nuspec and .nupkg.
 * collectDependencies skips records with no id or with both version and sha1 already set.
 * findPackageFolders gathers candidate folders in both layouts, and patch runs only when exactly
 * one folder matches, so an ambiguous package is left as it is. patch fills only blank fields and
 * never overwrites a value already present.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.nuspec.NuspecFile;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Fills in what a project file left out of a package record (its version, and the sha1 of its
 * .nupkg) from the package's .nuspec in a package folder. Both layouts are read: the global
 * cache's "id/version/id.nuspec" and a solution's "Id.Version/Id.nuspec".
 */
public class NuspecCollector {

    private static final Logger logger = LoggerFactory.getLogger(NuspecCollector.class);

    private final NugetParser nugetParser = new NugetParser();
    private final HashCalculator hashCalculator = new HashCalculator();

    public void collectDependencies(String pathToCache, List<DependencyInfo> dependencies) {
        File cache = new File(pathToCache);
        // A missing cache folder leaves every record unchanged.
        if (!cache.isDirectory()) {
            return;
        }
        for (DependencyInfo dependency : dependencies) {
            // Records without an id are skipped before the id is lowercased in findPackageFolders.
            if (StringUtils.isBlank(dependency.getArtifactId())
                    || (StringUtils.isNotBlank(dependency.getVersion()) && StringUtils.isNotBlank(dependency.getSha1()))) {
                continue;
            }
            List<File> packageFolders = findPackageFolders(cache, dependency);
            // Zero or several matches, such as two cached versions of a package without a version,
            // or one version in both layouts, leave the record untouched.
            if (packageFolders.size() == 1) {
                patch(dependency, packageFolders.get(0));
            }
        }
    }

    /**
     * The folders of the package's versions, only the dependency's version when it has one.
     */
    private List<File> findPackageFolders(File cache, DependencyInfo dependency) {
        // The id folder is looked up by the lowercased id; version folders are compared ignoring
        // case.
        String id = dependency.getArtifactId().toLowerCase(Locale.ROOT);
        String version = dependency.getVersion();
        List<File> folders = new ArrayList<>();
        File[] versions = new File(cache, id).listFiles(File::isDirectory);
        if (versions != null) {
            for (File folder : versions) {
                if (version == null || folder.getName().equalsIgnoreCase(version)) {
                    folders.add(folder);
                }
            }
        }
        File[] solutionFolders = cache.listFiles(File::isDirectory);
        if (solutionFolders != null) {
            for (File folder : solutionFolders) {
                String name = folder.getName().toLowerCase(Locale.ROOT);
                // Without a version, a folder matches when the id is followed by a dot and a
                // digit: for id "foo", "Foo.1.2.0" matches but "foo.bar.1.0.0" does not, since the
                // character after "foo." is "b".
                if (version == null ? name.startsWith(id + ".") && name.length() > id.length() + 1 && Character.isDigit(name.charAt(id.length() + 1))
                        : name.equals(id + "." + version.toLowerCase(Locale.ROOT))) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    private void patch(DependencyInfo dependency, File packageFolder) {
        File[] nuspecs = packageFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".nuspec"));
        if (nuspecs == null || nuspecs.length == 0) {
            return;
        }
        // Only the first .nuspec listed is read.
        NuspecFile nuspec = nugetParser.parseNuspecXml(nuspecs[0].getPath());
        // A folder whose .nuspec names another package is not used.
        if (nuspec == null || !dependency.getArtifactId().equalsIgnoreCase(nuspec.getId())) {
            return;
        }
        if (StringUtils.isBlank(dependency.getVersion())) {
            dependency.setVersion(nuspec.getVersion());
        }
        File[] nupkgs = packageFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".nupkg"));
        // The sha1 is of the first .nupkg listed and is stored both as the record's sha1 and as
        // its SHA1 checksum.
        if (StringUtils.isBlank(dependency.getSha1()) && nupkgs != null && nupkgs.length > 0) {
            try {
                String sha1 = hashCalculator.calculateSHA1(nupkgs[0]);
                dependency.setSha1(sha1);
                dependency.addChecksum(ChecksumType.SHA1, sha1);
            } catch (IOException e) {
                // On a read failure the record keeps its blank sha1; a version set above stays.
                logger.debug("Failed calculating sha1 of {}", nupkgs[0], e);
            }
        }
    }
}

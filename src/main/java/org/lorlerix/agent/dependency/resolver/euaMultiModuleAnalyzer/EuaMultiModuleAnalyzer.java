package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Finds the modules of a multi-module tree and writes the setup file for their effective-usage
 * analysis: one line "-appPath (application artifact) -d (module folder)" per module, the form
 * that a later run reads back through -xPaths.
 */
public class EuaMultiModuleAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(EuaMultiModuleAnalyzer.class);
    // Installed packages and build output hold bom files that are no modules of the tree.
    private static final String[] BOM_EXCLUDES = {"**/node_modules/**", "**/target/**"};

    private final String setupFilePath;
    private final Path rootDir;
    private final Map<EuaMultiModuleComponent, List<String>> bomFiles = new LinkedHashMap<>();

    public EuaMultiModuleAnalyzer(String setupFilePath, String rootDir) {
        this.setupFilePath = setupFilePath;
        this.rootDir = Paths.get(rootDir).toAbsolutePath().normalize();
    }

    public void findBomFiles(EuaMultiModuleComponent component) {
        bomFiles.put(component, Arrays.asList(new FilesScanner().getDirectoryContentWithAbsolutePath(rootDir.toString(),
                component.getBomPatterns(), BOM_EXCLUDES, true, false)));
    }

    public Collection<String> getBomFiles(EuaMultiModuleComponent component) {
        return bomFiles.getOrDefault(component, Collections.emptyList());
    }

    /**
     * Writes a line for each module that builds an application and whose bom file or folder,
     * relative to the analyzed folder with '/' separators, matches none of the regexes. False
     * when the file cannot be written.
     */
    public boolean createAppPathsFile(String[] exclusionRegexes) {
        Set<String> lines = new LinkedHashSet<>();
        for (Map.Entry<EuaMultiModuleComponent, List<String>> entry : bomFiles.entrySet()) {
            for (String bomFile : entry.getValue()) {
                File bom = new File(bomFile);
                String appPath = entry.getKey().getAppPath(bom);
                if (appPath != null && !isExcluded(bom, exclusionRegexes)) {
                    lines.add("-appPath " + appPath + " -d " + bom.getParent());
                }
            }
        }
        try {
            // one module a line, in the line separator that the -xPaths reader expects
            Files.write(Paths.get(setupFilePath), lines, StandardCharsets.UTF_8);
            logger.info("{} module(s) written to {}", lines.size(), setupFilePath);
            return true;
        } catch (IOException e) {
            logger.error("Could not write the multi-module setup file {}: {}", setupFilePath, e.getMessage());
            return false;
        }
    }

    private boolean isExcluded(File bom, String[] exclusionRegexes) {
        String bomPath = relative(bom.toPath());
        String modulePath = relative(bom.toPath().getParent());
        return Arrays.stream(exclusionRegexes).anyMatch(regex -> bomPath.matches(regex) || modulePath.matches(regex));
    }

    private String relative(Path path) {
        return rootDir.relativize(path).toString().replace(File.separatorChar, '/');
    }
}

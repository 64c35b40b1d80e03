package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;

/**
 * One package manager of the multi-module analysis: which files are its bom files, and which
 * application artifact the module of a bom file builds. A module's dependency folder is the folder
 * of its bom file.
 */
public abstract class EuaMultiModuleComponent {

    /**
     * Ant-style globs, relative to the analyzed folder, of this package manager's bom files.
     */
    public abstract String[] getBomPatterns();

    /**
     * The path of the application artifact that the module of this bom file builds, or null when
     * the module builds none (an aggregating parent) or the bom file cannot be read.
     */
    public abstract String getAppPath(File bomFile);

    /**
     * The text of a module's build file, or null when it can't be read or the module has no src
     * folder: a folder without sources (such as the root of a multi-project build) builds no
     * archive.
     */
    protected static String readBuildFileOfSourceModule(File buildFile, Logger logger) {
        if (!new File(buildFile.getParentFile(), "src").isDirectory()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(buildFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Could not read {}: {}", buildFile, e.getMessage());
            return null;
        }
    }
}

package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;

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
}

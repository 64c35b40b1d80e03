package org.lorlerix.fs.scanOrigins;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The package managers whose multi-module trees the multi-module analysis reads, by their
 * setting names (analyzeMultiModulePackageManagers).
 */
public enum MultiModulePackageManagerTypes {
    MAVEN, GRADLE, NPM, SBT;

    public static List<String> getStringValues() {
        return Arrays.stream(values()).map(type -> type.name().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    // Null for a name that is no known package manager.
    public static MultiModulePackageManagerTypes fromString(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }
}

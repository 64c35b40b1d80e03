package org.lorlerix.utils;

/**
 * The library files (archives and assemblies) the agent takes from the scan folders by default,
 * as include globs.
 */
public final class ExtensionUtils {

    public static final String[] INCLUDES = {
            "**/*.jar", "**/*.war", "**/*.ear", "**/*.aar", "**/*.zip", "**/*.tar", "**/*.tar.gz", "**/*.tgz",
            "**/*.dll", "**/*.exe", "**/*.nupkg", "**/*.whl", "**/*.egg", "**/*.gem", "**/*.rpm", "**/*.deb"
    };

    private ExtensionUtils() {
    }
}

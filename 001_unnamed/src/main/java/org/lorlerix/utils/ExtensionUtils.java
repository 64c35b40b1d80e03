package org.lorlerix.utils;

/**
 * The file kinds the agent scans by default, as include globs.
 */
public final class ExtensionUtils {

    public static final String[] INCLUDES = {
            "**/*.jar", "**/*.war", "**/*.ear", "**/*.aar", "**/*.zip", "**/*.tar", "**/*.tar.gz", "**/*.tgz",
            "**/*.dll", "**/*.exe", "**/*.nupkg", "**/*.whl", "**/*.egg", "**/*.gem", "**/*.rpm", "**/*.deb",
            "**/*.js", "**/*.ts", "**/*.py", "**/*.go", "**/*.hs", "**/*.cs", "**/*.java", "**/*.c", "**/*.cpp", "**/*.h"
    };

    private ExtensionUtils() {
    }
}

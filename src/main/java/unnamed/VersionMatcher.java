/*
 * Tells whether two library paths name the same file, first by comparing their canonical forms as
 * they are, then after cutting a version from each path segment.
 */
package unnamed;

import java.io.File;

/**
 * Compares library file paths, ignoring version numbers in folder names (lib-1.2.3 is lib).
 */
public final class VersionMatcher {
    /**
     * A dash or underscore, an optional v, then dotted digits, as "-1.2.3" in lib-1.2.3.
     */
    private static final String VERSION = "[-_]v?\\d+(\\.\\d+)*";

    public boolean matches(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        String left = CommandResolver.canonicalize(expected);
        String right = CommandResolver.canonicalize(actual);
        return left.equals(right) || strip(left).equals(strip(right));
    }

    private static String strip(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split(java.util.regex.Pattern.quote(File.separator))) {
            // The first replace cuts a version at the end of a segment. The second cuts one just
            // before .dist-info or .egg, so pkg-1.0.dist-info becomes pkg.dist-info.
            result.append(segment.replaceAll(VERSION + "$", "").replaceAll(VERSION + "(?=\\.dist-info|\\.egg)", "")).append(File.separator);
        }
        return result.toString();
    }
}

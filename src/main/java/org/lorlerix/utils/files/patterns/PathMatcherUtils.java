package org.lorlerix.utils.files.patterns;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import org.lorlerix.utils.WssStringUtils;

/**
 * Path matchers from ant-style globs.
 */
public final class PathMatcherUtils {

    private PathMatcherUtils() {
    }

    /**
     * The ant glob as a "regex:" pattern for getPathMatcher, e.g. "**&#47;*.jar" becomes
     * "regex:.*[^/]*\.jar"; without caseSensitive the regex ignores case.
     */
    public static String convertAntToPattern(String antPattern, boolean caseSensitive) {
        return "regex:" + (caseSensitive ? "" : "(?i)") + WssStringUtils.convertGlobToRegex(new String[] {antPattern})[0];
    }

    public static PathMatcher getPathMatcher(String pattern) {
        return FileSystems.getDefault().getPathMatcher(pattern);
    }
}

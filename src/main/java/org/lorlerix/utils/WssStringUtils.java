package org.lorlerix.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * String helpers of the agent.
 */
public final class WssStringUtils {

    private WssStringUtils() {
    }

    // Turns ant-style globs into regular expressions over '/'-separated paths: "**" matches any
    // number of folders, "*" anything within one folder, "?" one character; everything else is
    // literal. For example "**/test/*" becomes ".*test/[^/]*".
    public static String[] convertGlobToRegex(String[] globs) {
        String[] regexes = new String[globs.length];
        for (int i = 0; i < globs.length; i++) {
            regexes[i] = globToRegex(globs[i].trim());
        }
        return regexes;
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                regex.append(".*");
                i++;
                // "**/" also matches no folder at all
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '/') {
                    i++;
                }
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        return regex.toString();
    }

    /**
     * The values that match one of the include regexes (any value when there are none) and none
     * of the exclude regexes, in their order.
     */
    public static List<String> getMatchingList(List<String> values, List<String> includeRegexes, List<String> excludeRegexes) {
        return values.stream()
                .filter(value -> includeRegexes.isEmpty() || includeRegexes.stream().anyMatch(value::matches))
                .filter(value -> excludeRegexes.stream().noneMatch(value::matches))
                .collect(Collectors.toList());
    }
}

/*
 * Collects configuration problems as plain-text messages and never throws for a bad value.
 * getConfigurationErrors and validateIaLanguage return lists that are empty when every check
 * passes, and validateServiceURL returns either null or a single message. The methods share no
 * state, so they can be called in any order. The private isEmpty helper treats a null array, a
 * zero-length array and an array of only blank entries the same way.
 */
package org.lorlerix.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.config.enums.ViaLanguage;

/**
 * Checks of the settings given in a config file; each problem is one message.
 */
public class ConfigurationValidation {

    /**
     * The limit is compared with String.length, which counts UTF-16 units, so a 1000-character
     * comment passes and a 1001-character one fails.
     */
    private static final int MAX_SCAN_COMMENT_LENGTH = 1000;

    /**
     * Runs every check on its own and appends one message for each failure, so several messages
     * can come back together; an empty list means the settings are acceptable.
     */
    public List<String> getConfigurationErrors(boolean projectPerFolder, String projectToken, String projectName, String apiKey,
                                               String configPath, int archiveDepth, String[] includes, String[] projectPerFolderIncludes,
                                               String[] pythonIncludes, String scanComment, boolean useCommandLineRequestFiles,
                                               boolean projectNameFromDependencyFile, boolean isMavenMultiModule, boolean isGradleMultiModule) {
        List<String> errors = new ArrayList<>();
        // A blank apiKey is allowed only when request files come from the command line.
        if (StringUtils.isBlank(apiKey) && !useCommandLineRequestFiles) {
            errors.add("Could not retrieve apiKey property from " + configPath);
        }
        // When projects come from folders, dependency files, multi-module builds or request files,
        // the projectName/projectToken rule is skipped entirely; otherwise exactly one of the two
        // must be non-blank. For example, name "app" with a blank token passes, but setting both
        // adds the second message.
        boolean projectFromElsewhere = projectPerFolder || projectNameFromDependencyFile || isMavenMultiModule
                || isGradleMultiModule || useCommandLineRequestFiles;
        if (!projectFromElsewhere) {
            if (StringUtils.isBlank(projectToken) && StringUtils.isBlank(projectName)) {
                errors.add("Could not retrieve properties projectName and projectToken from " + configPath);
            } else if (StringUtils.isNotBlank(projectToken) && StringUtils.isNotBlank(projectName)) {
                errors.add("Please choose just one of either projectName or projectToken (and not both)");
            }
        }
        // Zero is accepted; only negative depths are reported.
        if (archiveDepth < 0) {
            errors.add("Error: archiveExtractionDepth must not be negative: " + archiveDepth);
        }
        // Blank entries don't count as values, so includes of ["", " "] is reported as empty.
        if (isEmpty(includes)) {
            errors.add("Error: includes parameter must have at least one value");
        }
        // projectPerFolderIncludes is checked only when projectPerFolder is true.
        if (projectPerFolder && isEmpty(projectPerFolderIncludes)) {
            errors.add("Error: projectPerFolderIncludes parameter must have at least one value when projectPerFolder=true");
        }
        if (isEmpty(pythonIncludes)) {
            errors.add("Error: python.requirementsFileIncludes parameter must have at least one value");
        }
        // A null scanComment passes this check.
        if (scanComment != null && scanComment.length() > MAX_SCAN_COMMENT_LENGTH) {
            errors.add("Error: scanComment parameter is longer than " + MAX_SCAN_COMMENT_LENGTH + " characters");
        }
        return errors;
    }

    /**
     * Null when the service URL is unset or an http or https URL with a host; otherwise the
     * message.
     */
    public static String validateServiceURL(String serviceUrl) {
        // An unset URL is accepted, and null is returned, just as for a valid one.
        if (StringUtils.isBlank(serviceUrl)) {
            return null;
        }
        try {
            URL url = new URL(serviceUrl);
            if (("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) && StringUtils.isNotBlank(url.getHost())) {
                return null;
            }
        } catch (MalformedURLException e) {
            // reported below
        }
        return "Invalid service URL (wss.url): " + serviceUrl;
    }

    /**
     * Returns at most one message, and an empty collection when iaLanguage is blank. The match is
     * case-insensitive against the toString values: "JavaScript" matches "javascript", but the
     * constant name "JAVA_SCRIPT" matches nothing.
     */
    public Collection<String> validateIaLanguage(String iaLanguage, boolean enableImpactAnalysis) {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(iaLanguage)) {
            return errors;
        }
        boolean known = Arrays.stream(ViaLanguage.values()).anyMatch(language -> language.toString().equalsIgnoreCase(iaLanguage));
        if (!known) {
            errors.add("Invalid iaLanguage " + iaLanguage + ", valid values: " + Arrays.toString(ViaLanguage.values()));
        } else if (!enableImpactAnalysis) {
            errors.add("iaLanguage is set but enableImpactAnalysis is not 'true'");
        }
        return errors;
    }

    /**
     * allMatch on an empty stream is true, so a zero-length array also counts as empty.
     */
    private static boolean isEmpty(String[] values) {
        return values == null || Arrays.stream(values).allMatch(StringUtils::isBlank);
    }
}

/*
 * Downloads Maven artifacts and remembers repository folders that turned out to be missing, so
 * later URLs under those folders are refused without a request. After a failed download it probes
 * the group folder, then the group/artifact folder, both built from the dependency's coordinates
 * on a shared base URL, and records the first one that doesn't answer. Downloaded files are hashed
 * with SHA-1. Each instance keeps its own list of missing folders, while the base URL is static
 * and shared by all instances.
 */
package org.lorlerix.agent.utils.downloader;

import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

public class JavaDownloader extends BaseDownloader{
    public static final String MAVEN_CENTRAL_WITH_FILE_PATH = "https://search.maven.org/classic/remotecontent?filepath=";
    // The maven.centralUrl setting; any Maven repository base ending in "/" serves as well.
    private static String mavenCentralWithFilePath = MAVEN_CENTRAL_WITH_FILE_PATH;
    private final Logger logger = LoggerFactory.getLogger(JavaDownloader.class);

    /**
     * Folder URLs found missing during this instance's downloads, matched later as prefixes.
     */
    List<String> notExistUrls = new ArrayList<>();

    public JavaDownloader() {
        super(null, null);
    }

    public JavaDownloader(DependencyInfo dependencyInfo, String url) {
        super(dependencyInfo, url);
    }

    @Override
    public ClientResponse downloadResource() {

        // A URL under a recorded group or artifact folder returns null without any network request.
        for (String notExistUrl : notExistUrls) {
            // Appending "/" keeps a sibling folder from matching: with org/example recorded, a URL
            // under org/example/lib is skipped but one under org/examples is not.
            if (getUrl().startsWith(notExistUrl + "/")) {
                return null;
            }
        }

        ClientResponse response = super.downloadResource();

        // The group folder is probed first and the artifact folder only when the group exists, so
        // a missing group is recorded at its widest prefix.
        if (response == null || response.getStatus() < 200 || response.getStatus() >= 300) {

            String groupUrl = buildMavenGroupUrl(getDependencyInfo());
            if (!isUrlExists(groupUrl)) {
                logger.debug(groupUrl + "prefix url doesn't exist. This url will be ignore");
                notExistUrls.add(groupUrl);
            } else {
                String groupAndArtifactUrl = buildMavenGroupAndArtifactUrl(getDependencyInfo());
                if (!isUrlExists(groupAndArtifactUrl)) {
                    logger.debug(groupAndArtifactUrl + " prefix url doesn't exist. This url will be ignore");
                    notExistUrls.add(groupAndArtifactUrl);
                }
            }
        }


        return response;
    }

    public boolean isUrlExists(String urlToCheck) {
    	
        boolean urlExists = true;

        try {
            URL url = new URL(urlToCheck);
            // setFollowRedirects is static, so it turns off redirect following for every
            // HttpURLConnection created afterwards in the JVM; here it means a redirect is judged
            // by its own status code.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection httpURLConnection;
            if (getProxy() == null) {
            	httpURLConnection = (HttpURLConnection) url.openConnection();
            } else {
            	httpURLConnection = (HttpURLConnection) url.openConnection(getProxy());
            }
            
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();
            httpURLConnection.disconnect();
            // Codes from 200 to 400 inclusive count as existing, so 301 and 400 pass while 401,
            // 404 and 500 do not; any exception, such as a malformed URL or a refused connection,
            // also counts as not existing.
            if (responseCode < 200 || responseCode > 400) {
                urlExists = false;
            }
        } catch (Exception ex) {
            urlExists = false;
        }

        return urlExists;
    }

    private static String buildMavenGroupUrl(DependencyInfo dependencyInfo) {
        // Dots in the group id become path separators, so org.apache.commons gives
        // <base>org/apache/commons.
        String group = dependencyInfo.getGroupId().replaceAll("\\.", "/");
        return mavenCentralWithFilePath + group;
    }

    private static String buildMavenGroupAndArtifactUrl(DependencyInfo dependencyInfo) {
        return buildMavenGroupUrl(dependencyInfo) + "/" + dependencyInfo.getArtifactId();
    }

    public static String buildMavenUrl(DependencyInfo dependencyInfo) {
        // For org.example:lib:1.0 this gives <base>org/example/lib/1.0/lib-1.0.jar, which is the
        // standard Maven repository layout.
        return buildMavenGroupAndArtifactUrl(dependencyInfo) + "/" + dependencyInfo.getVersion() + "/" +
                dependencyInfo.getArtifactId() + "-" + dependencyInfo.getVersion() + "." + "jar";
    }

    /**
     * The SHA-1 of a downloaded file as a String, or null when it can't be read.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T resolveResourceHash(File resourceFile) {
        try {
            // Because the cast is unchecked, a caller expecting a type other than what
            // calculateSHA1 returns fails with a ClassCastException at its own assignment.
            return (T) new HashCalculator().calculateSHA1(resourceFile);
        } catch (IOException e) {
            logger.warn("Could not calculate the sha1 of {}: {}", resourceFile, e.getMessage());
            return null;
        }
    }

    /**
     * Changes the base for all instances and for every prefix built afterwards, while prefixes
     * already recorded keep the old base.
     */
    public static void setMavenCentralUrl(String mavenCentralUrl) {
        mavenCentralWithFilePath = mavenCentralUrl;
    }


}

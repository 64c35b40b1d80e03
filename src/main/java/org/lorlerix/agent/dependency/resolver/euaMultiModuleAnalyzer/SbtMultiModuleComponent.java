/*
 * Works out the jar sbt packages for a module by scanning build.sbt with regular expressions for
 * name, scalaVersion and version, and uses defaults for any that are not set. A folder without a
 * src folder gets null from readBuildFileOfSourceModule before any scanning.
 */
package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * sbt modules: each build.sbt of a folder with sources; the artifact is
 * target/scala-(binary version)/(name)_(binary version)-(version).jar, with sbt's defaults for
 * settings the file does not set.
 */
public class SbtMultiModuleComponent extends EuaMultiModuleComponent {

    private static final Logger logger = LoggerFactory.getLogger(SbtMultiModuleComponent.class);

    // The resolver settings are not needed to name a module's artifact.
    public SbtMultiModuleComponent(ResolverConfiguration resolverConfiguration) {
    }

    @Override
    public String[] getBomPatterns() {
        return new String[] {"**/build.sbt"};
    }

    @Override
    public String getAppPath(File buildFile) {
        File module = buildFile.getParentFile();
        String text = readBuildFileOfSourceModule(buildFile, logger);
        if (text == null) {
            return null;
        }
        // The name is lowercased and runs of whitespace become hyphens, so "My App" becomes
        // my-app; the folder name is used when name is unset.
        String name = setting(text, "name", module.getName()).toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
        String scalaVersion = setting(text, "scalaVersion", "2.12.18");
        // 2.13.12 -> 2.13, 3.3.1 -> 3
        String binary = scalaVersion.startsWith("3.") ? "3" : scalaVersion.replaceAll("^(\\d+\\.\\d+).*", "$1");
        // Example: name my-app, scalaVersion 2.13.12 and no version give
        // my-app_2.13-0.1.0-SNAPSHOT.jar.
        String jar = name + "_" + binary + "-" + setting(text, "version", "0.1.0-SNAPSHOT") + ".jar";
        return new File(module, "target" + File.separator + "scala-" + binary + File.separator + jar).getPath();
    }

    private static String setting(String text, String key, String defaultValue) {
        // \b stops a key from matching the end of a longer identifier such as moduleName; only a
        // double-quoted literal after := is read, and the first match wins.
        Matcher matcher = Pattern.compile("\\b" + key + "\\s*:=\\s*\"([^\"]+)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : defaultValue;
    }
}

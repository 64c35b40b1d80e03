package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Gradle modules: each build.gradle or build.gradle.kts of a folder with sources; the artifact is
 * build/libs/(folder name)[-version].jar, or .war with the war plugin.
 */
public class GradleMultiModuleComponent extends EuaMultiModuleComponent {

    private static final Logger logger = LoggerFactory.getLogger(GradleMultiModuleComponent.class);
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*[\"']([^\"']+)[\"']");
    // 'war', id("war"), plugins { war }; not a name or coordinate that only contains it
    private static final Pattern WAR_PLUGIN = Pattern.compile("(?<![\\w.:/-])war(?![\\w.:/-])");

    // The resolver settings are not needed to name a module's artifact.
    public GradleMultiModuleComponent(ResolverConfiguration resolverConfiguration) {
    }

    @Override
    public String[] getBomPatterns() {
        return new String[] {"**/build.gradle", "**/build.gradle.kts"};
    }

    @Override
    public String getAppPath(File buildFile) {
        File module = buildFile.getParentFile();
        String text = readBuildFileOfSourceModule(buildFile, logger);
        if (text == null) {
            return null;
        }
        Matcher version = VERSION.matcher(text);
        String name = module.getName() + (version.find() ? "-" + version.group(1) : "");
        String extension = WAR_PLUGIN.matcher(text).find() ? "war" : "jar";
        return new File(module, "build" + File.separator + "libs" + File.separator + name + "." + extension).getPath();
    }
}

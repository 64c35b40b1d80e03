package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * npm packages: each package.json outside node_modules is its own application; a workspace root
 * (one naming "workspaces") only gathers packages.
 */
public class NpmMultiModuleComponent extends EuaMultiModuleComponent {

    private static final Logger logger = LoggerFactory.getLogger(NpmMultiModuleComponent.class);

    // The resolver settings are not needed to name a module's artifact.
    public NpmMultiModuleComponent(ResolverConfiguration resolverConfiguration) {
    }

    @Override
    public String[] getBomPatterns() {
        return new String[] {"**/package.json"};
    }

    @Override
    public String getAppPath(File packageJson) {
        try {
            String text = new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(text).getAsJsonObject().has("workspaces") ? null : packageJson.getPath();
        } catch (Exception e) {
            logger.warn("Could not read {}: {}", packageJson, e.getMessage());
            return null;
        }
    }
}
